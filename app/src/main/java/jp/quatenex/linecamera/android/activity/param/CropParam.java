/*
 * Carries what a crop step needs: input and output image URIs, an edit mode, a crop ratio, and
 * flags deciding whether share, home, camera, edit and saving are allowed. The Builder derives
 * these from the launching Intent. It first checks a parcelled CameraParam that reports an
 * external capture, and otherwise uses the FlowType of the intent action. build() or
 * buildFromExternal() then fills a missing output URI and constructs the object. Parcel round
 * trips use writeToParcel and the private Parcel constructor, which must keep the same field
 * order.
 */
package jp.quatenex.linecamera.android.activity.param;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.File;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.model.BaseModel;
import jp.quatenex.common.android.utils.util.PacelUtils;
import jp.quatenex.linecamera.android.common.attribute.CameraLaunchTypeAware;
import jp.quatenex.linecamera.android.common.attribute.EditModeAware;
import jp.quatenex.linecamera.android.common.attribute.ExternalRequestAware;
import jp.quatenex.linecamera.android.common.helper.AlbumToCropChannel;
import jp.quatenex.linecamera.android.common.model.CameraLaunchType;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.crop.helper.CropImageHelper;

public class CropParam extends BaseModel implements Parcelable, CameraLaunchTypeAware, EditModeAware, ExternalRequestAware {
    
    public static final Parcelable.Creator<CropParam> CREATOR = new Parcelable.Creator<CropParam>() {
        public CropParam createFromParcel(Parcel source) {  
            return new CropParam(source);
        }  
    
        public CropParam[] newArray(int size) {  
            return new CropParam[size];   
        }  
    
    };

    public static final String PARAM_CROP = "crop";

    public EditMode editMode;
    public boolean ableToGoToShare;
    public boolean ableToGoToHome;
    public boolean ableToGoToCamera;
    public boolean ableToGoToEdit;
    /**
     * The Builder's constructor never sets this, so it stays null unless a caller assigns the
     * builder's public field before building.
     */
    public CropRatioWrapper cropRatioWrapper;

    //  입력용
    public Uri inputImageUri;

    public boolean captureRequested;
    public Uri outputImageUri;
    public boolean ableToSaveImage;
    
    private boolean isExternalRequest;
    
    public boolean onlyCropImage;
    public boolean autoCropFlag;
    
    /**
     * Package-private; set from the builder or, through the private setter, from a parcel.
     */
    CameraLaunchType cameraLaunchType;
    
    /**
     * Copies the builder's values one for one. The builder's context is used only while building
     * and is not carried here.
     */
    public CropParam(Builder builder) {
        this.ableToGoToShare = builder.ableToGoToShare;
        this.ableToGoToHome = builder.ableToGoToHome;
        this.ableToGoToCamera = builder.ableToGoToCamera;
        this.editMode = builder.editMode;
        this.ableToGoToEdit = builder.ableToGoToEdit;
        this.inputImageUri = builder.inputImageUri;
        this.captureRequested = builder.captureRequested;
        this.outputImageUri = builder.outputImageUri;
        this.cropRatioWrapper = builder.cropRatioWrapper;
        this.ableToSaveImage = builder.ableToSaveImage;
        this.cameraLaunchType = builder.cameraLaunchType;
        this.isExternalRequest = builder.isExternalRequest;
        this.onlyCropImage = builder.onlyCropImage;
        this.autoCropFlag = builder.autoCropFlag;
    }
    
    /**
     * BEAUTY edit mode blocks sharing directly even when ableToGoToShare is true.
     */
    public boolean ableToGoToShareDirectly() {
        if (editMode == EditMode.BEAUTY) {
            return false;
        }
        return ableToGoToShare;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor. The launch type is written after
     * onlyCropImage, not next to the other references.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(editMode);
        dest.writeInt(PacelUtils.booleanToInt(ableToGoToShare));
        dest.writeInt(PacelUtils.booleanToInt(ableToGoToHome));
        dest.writeInt(PacelUtils.booleanToInt(ableToGoToCamera));
        dest.writeInt(PacelUtils.booleanToInt(ableToGoToEdit));
        dest.writeParcelable(cropRatioWrapper, flags);
        dest.writeParcelable(inputImageUri, flags);
        dest.writeInt(PacelUtils.booleanToInt(captureRequested));
        dest.writeParcelable(outputImageUri, flags);
        dest.writeInt(PacelUtils.booleanToInt(ableToSaveImage));
        dest.writeInt(PacelUtils.booleanToInt(isExternalRequest));
        dest.writeInt(PacelUtils.booleanToInt(onlyCropImage));
        dest.writeParcelable(cameraLaunchType, flags);
        dest.writeInt(PacelUtils.booleanToInt(autoCropFlag));
    }
    
    /**
     * Mirrors writeToParcel's order exactly; a field added to one side must be added at the same
     * position on the other.
     */
    private CropParam(Parcel source) {  
        editMode = (EditMode) source.readSerializable();
        ableToGoToShare = PacelUtils.intToBoolean(source.readInt());
        ableToGoToHome = PacelUtils.intToBoolean(source.readInt());
        ableToGoToCamera = PacelUtils.intToBoolean(source.readInt());
        ableToGoToEdit = PacelUtils.intToBoolean(source.readInt());
        cropRatioWrapper = source.readParcelable(CropRatioWrapper.class.getClassLoader());
        inputImageUri = source.readParcelable(Uri.class.getClassLoader());
        captureRequested = PacelUtils.intToBoolean(source.readInt());
        outputImageUri = source.readParcelable(Uri.class.getClassLoader());
        ableToSaveImage = PacelUtils.intToBoolean(source.readInt());
        isExternalRequest = PacelUtils.intToBoolean(source.readInt());
        onlyCropImage = PacelUtils.intToBoolean(source.readInt());
        setCameraLaunchType(source.readParcelable(CameraLaunchType.class.getClassLoader()));
        autoCropFlag = PacelUtils.intToBoolean(source.readInt());
    }
    
    @Override
    public CameraLaunchType getCameraLaunchType() {
        return cameraLaunchType;
    }
    
    /**
     * Private, so outside the builder the launch type can only come from a parcel.
     */
    private void setCameraLaunchType(CameraLaunchType cameraLaunchType) {
        this.cameraLaunchType = cameraLaunchType;
    }

    @Override
    public boolean isExternalRequest() {
        return isExternalRequest;
    }

    @Override
    public EditMode getEditMode() {
        return editMode;
    }
    
    /**
     * Defaults allow every destination and saving, with EDIT mode; the intent-driven constructor
     * and buildFromExternal then narrow these.
     */
    static public class Builder {

        public static final LogObject LOG = new LogObject("njapp");
        
        /**
         * Used by build() to prepare a default output URI and in debug logging.
         */
        Context context;
        
        public CropRatioWrapper cropRatioWrapper;
        
        boolean autoCropFlag = false;
        boolean beautyFlag = false;

        EditMode editMode = EditMode.EDIT;
        
        boolean onlyCropImage = false;

        boolean ableToGoToShare = true;
        boolean ableToGoToHome = true;
        boolean ableToGoToCamera = true;
        boolean ableToGoToEdit = true;
        boolean ableToSaveImage = true;
        
        boolean isExternalRequest = false;

        CameraLaunchType cameraLaunchType;
        
        //	입력용
        Uri inputImageUri;
        

        //	입력용
        //	카메라에서 직접 들어왔을 경우에는 이 값을 채우고 inputImageUri 채우지 않음.
        boolean captureRequested = false;
        Uri outputImageUri;
        
        /**
         * Handles two cases. When the parcelled CameraParam reports an external capture, share is
         * turned off, and the capture flag, external flag, output URI and effective launch type
         * are all taken from that CameraParam. Otherwise the intent action decides.
         */
        public Builder(Context context, Intent intent) {
            this.context = context;
            CameraParam cameraParam = intent.getParcelableExtra(CameraParam.PARAM_CAMERA);
            if (cameraParam != null && cameraParam.isCaptureRequestedFromExternalApp()) {
                ableToGoToShare = false;
                captureRequested = true;
                isExternalRequest = cameraParam.isExternalRequest();
                outputImageUri = cameraParam.getCaptureUriFromExternalApp();
                cameraLaunchType = cameraParam.getCameraLaunchType();
            } else {
                FlowType flowType = FlowType.getFlowTypeFromAction(intent.getAction());
                // A parcelled CameraParam's external flag takes priority over the one implied by
                // the action.
                if (cameraParam != null) {
                    isExternalRequest = cameraParam.isExternalRequest();
                } else {
                    isExternalRequest = flowType.isExternalRequest();
                }
                switch (flowType) {
                    // Editing an image sent from outside: the input comes from the intent data,
                    // and share, home and camera are all disabled.
                    case EXTERN_IMAGE_EDIT:
                        this.inputImageUri = intent.getData();
                        ableToGoToShare = false;
                        ableToGoToHome = false;
                        ableToGoToCamera = false;
                        
                        this.autoCropFlag = intent.getBooleanExtra("autoCropFlag", false);
                        // Switching to BEAUTY here also makes ableToGoToShareDirectly return
                        // false.
                        if (intent.getBooleanExtra("beautyFlag", false)) {
                            this.editMode = EditMode.BEAUTY;
                        }
                        this.outputImageUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                        // A caller-supplied output URI counts as a capture request; without one,
                        // build() later supplies a default.
                        if (outputImageUri != null) {
                            captureRequested = true;
                        }
                        
                        break;
                    // Shared images arrive as EXTRA_STREAM; home and camera are disabled, but
                    // share stays allowed.
                    case EXTERN_SHARE:
                        this.inputImageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        ableToGoToHome = false;
                        ableToGoToCamera = false;
                        break;
                    default:
                        break;
                }
                // CameraParam.build reads the same extra again; when none is present it derives a
                // POPUP type from the action, or BEAUTY if the entry-mode extra says so.
                cameraLaunchType = CameraParam.build(intent).getCameraLaunchType();
            }
        }

        
        /**
         * Only fills an empty slot, so a URI already taken from the intent wins; for EXTERN_SHARE
         * with a stream URI, this call changes nothing.
         */
        public Builder setInputImageUri(Uri inputImageUri) {
            if (this.inputImageUri == null) {
                this.inputImageUri = inputImageUri;
            }
            return this;
        }

        /**
         * Same rule as for the input: an output URI from the intent or CameraParam is kept.
         */
        public Builder setOutputImageUri(Uri outputImageUri) {
            if (this.outputImageUri == null) {
                this.outputImageUri = outputImageUri;
            }
            return this;
        }

        /**
         * The default output URI is stored in the builder, so a second build() call reuses it
         * rather than preparing a new one.
         */
        public CropParam build() {
            if (this.outputImageUri == null) {
                this.outputImageUri = CropImageHelper.prepareOutputUri(context);
            }
            CropParam cropParam = new CropParam(this);
            if (AppConfig.isDebug()) {
                LOG.info(String.format("build cropParam@%s : %s", context, cropParam));
            }
            return cropParam;
        }
        
        /**
         * Falls back to the external saved-photo path for output. It then forces camera and home
         * off and edit and saving on, overriding whatever the intent set; the share flag is left
         * as derived.
         */
        public CropParam buildFromExternal() {
            if (this.outputImageUri == null) {
                this.outputImageUri = Uri.fromFile(new File(AlbumToCropChannel.getExternalSavedPhotoPath()));
            }
            CropParam cropParam = new CropParam(this);
            cropParam.ableToGoToCamera = false;
            cropParam.ableToGoToEdit = true;
            cropParam.ableToGoToHome = false;
            cropParam.ableToSaveImage = true;
            
            if (AppConfig.isDebug()) {
                LOG.info(String.format("buildFromExternal cropParam@%s : %s", context, cropParam));
            }
            return cropParam;
        }

    }
    


}
