/*
 * Holds how the camera was launched and whether an outside app asked for a capture, and derives
 * navigation decisions from that. Instances arrive by four routes. build(Intent) prefers a
 * CameraParam already parcelled under the "camera" extra and otherwise reads the intent action
 * through FlowType; there is also the Builder, the copying constructor and Parcel restoration
 * through CREATOR. getCameraLaunchType lets the BEAUTY entry mode override the stored launch type.
 * ableToChangeHome, getEditMode, isTimeToLeaveCameraAfterShot and isDirectEdit all read through
 * it, and isDirectEdit also consults the camera preference singleton.
 */
package jp.quatenex.linecamera.android.activity.param;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.utils.model.BaseModel;
import jp.quatenex.linecamera.android.common.attribute.CameraLaunchTypeAware;
import jp.quatenex.linecamera.android.common.attribute.ExternalRequestAware;
import jp.quatenex.linecamera.android.common.model.CameraLaunchType;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.preference.CameraPreferenceAsyncImpl;

public class CameraParam extends BaseModel implements Parcelable, CameraLaunchTypeAware, ExternalRequestAware {
    
    public static final LogObject LOG = new LogObject("njapp");
    
    public static final Parcelable.Creator<CameraParam> CREATOR = new Parcelable.Creator<CameraParam>() {  
            public CameraParam createFromParcel(Parcel source) {  
                return new CameraParam(source);  
            }  
      
            public CameraParam[] newArray(int size) {  
                return new CameraParam[size];   
            }  
        };  
    
    public static final String PARAM_CAMERA = "camera";
    public static final String PARAM_ENTRY_MODE = "entryMode";    
    public static final String PARAM_RATIO_ONE_TO_ONE_PREFERED = "ratioOneToOnePrefered";
    
    public static final String RESULT_PARAM_SAVED_IMAGE = "savedImage";
    
    //  입력용
    private boolean captureRequestedFromExternalApp = false;
    /**
     * Stored whenever set, but getCaptureUriFromExternalApp only exposes it while
     * captureRequestedFromExternalApp is true.
     */
    private Uri captureUriFromExternalApp;
    private boolean homeChangedFlag = false;

    private CameraLaunchType cameraLaunchType = CameraLaunchType.NULL;
    private boolean isExternalRequest = false;
    private EntryModeType entryModeType = EntryModeType.CAMERA;
    private boolean ratioOneToOnePrefered = false;
    
    /**
     * Parcelled last. The Builder and the copying constructor leave it at false.
     */
    public boolean isStartWithAnimation = false;
    
    public CameraParam() {
        
    }

    /**
     * Always sets the POPUP launch type and takes the external-request flag from the FlowType of
     * the action. Only EXTERN_CAMERA reads extras: the ratio preference and the entry-mode name,
     * and it marks a capture as requested with the EXTRA_OUTPUT URI, which stays null if the
     * caller sent none.
     */
    private CameraParam(Intent intent) {
        setCameraLaunchType(CameraLaunchType.POPUP);
        FlowType flowType = FlowType.getFlowTypeFromAction(intent.getAction());
        setExternalRequest(flowType.isExternalRequest());
        if (FlowType.EXTERN_CAMERA.equals(flowType)) {
            ratioOneToOnePrefered = intent.getBooleanExtra(CameraParam.PARAM_RATIO_ONE_TO_ONE_PREFERED, false);
            entryModeType = EntryModeType.getEntryModeType(intent.getStringExtra(CameraParam.PARAM_ENTRY_MODE));
            setCaptureRequestedFromExternalApp(true);
            setCaptureUriFromExternalApp(intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));            
        }
    }
    
    /**
     * Reads in writeToParcel's order. The entry mode travels as an ordinal, so reordering
     * EntryModeType constants changes what stored parcels mean, and an out-of-range ordinal throws
     * ArrayIndexOutOfBoundsException.
     */
    private CameraParam(Parcel parcel) {  
        setCaptureRequestedFromExternalApp(parcel.readInt() == 1);
        setCaptureUriFromExternalApp(parcel.readParcelable(Uri.class.getClassLoader()));
        setHomeChangedFlag(parcel.readInt() == 1);
        setExternalRequest(parcel.readInt() == 1);        
        setCameraLaunchType(parcel.<CameraLaunchType> readParcelable(CameraLaunchType.class.getClassLoader()));
        ratioOneToOnePrefered = parcel.readInt() == 1;
        entryModeType = EntryModeType.values()[parcel.readInt()];
        isStartWithAnimation = parcel.readInt() == 1;
    }
    
    /**
     * Takes every builder field through the setters; isStartWithAnimation stays false.
     */
    private CameraParam(Builder builder) {
        setCameraLaunchType(builder.cameraLaunchType);
        setCaptureRequestedFromExternalApp(builder.captureRequestedFromExternalApp);
        setCaptureUriFromExternalApp(builder.captureUriFromExternalApp);
        setHomeChangedFlag(builder.homeChangedFlag);
        setExternalRequest(builder.isExternalRequest);
        setEntryModeType(builder.entryModeType);
        setRatioOneToOnePrefered(builder.ratioOneToOnePrefered);
    }
    
    /**
     * Copies capture, home, launch-type, entry-mode and ratio fields directly. isExternalRequest
     * and isStartWithAnimation keep their false defaults.
     */
    public CameraParam(CameraParam cameraParam) {
        this.captureRequestedFromExternalApp = cameraParam.captureRequestedFromExternalApp;
        this.captureUriFromExternalApp = cameraParam.captureUriFromExternalApp;
        this.homeChangedFlag = cameraParam.homeChangedFlag;
        this.cameraLaunchType = cameraParam.cameraLaunchType;
        this.entryModeType = cameraParam.entryModeType;
        this.ratioOneToOnePrefered = cameraParam.ratioOneToOnePrefered;
    }
    
    /**
     * Goes through the effective launch type, so a BEAUTY entry mode yields
     * CameraLaunchType.BEAUTY's edit mode whatever type is stored.
     */
    public EditMode getEditMode() {
        return getCameraLaunchType().getEditMode();
    }
    
    public enum EntryModeType {
        CAMERA,
        BEAUTY;
        
        /**
         * Null or empty input gives CAMERA. Otherwise valueOf needs the exact constant name, so
         * "BEAUTY" gives BEAUTY while "beauty" lands in the catch and gives CAMERA.
         */
        static public EntryModeType getEntryModeType(String value) {
            EntryModeType entryModeType;
            if (StringUtils.isEmpty(value)) {
                entryModeType = CAMERA;
            } else {
                try {
                    entryModeType = valueOf(value);
                } catch (IllegalArgumentException e) {
                    // unknown names fall back to the camera mode
                    entryModeType = CAMERA;
                }
            }
            return entryModeType;
        }
    }
    
    /**
     * An external capture request always blocks changing home; otherwise the effective launch type
     * decides.
     */
    public boolean ableToChangeHome() {
        if (isCaptureRequestedFromExternalApp()) {
            return false;
        }
        return getCameraLaunchType().ableToChangeHome();
    }

    /**
     * True when the launch type must hand the shot back, or when an edit step follows the shot.
     */
    public boolean isTimeToLeaveCameraAfterShot() {
        return getCameraLaunchType().needToTransferCameraShotResult || isTimeToRunEditAfterShot();
    }
    
    /**
     * An external capture always goes to edit after the shot; otherwise only when direct edit
     * applies.
     */
    public boolean isTimeToRunEditAfterShot() {
        return isCaptureRequestedFromExternalApp() || isDirectEdit(); 
    }
    
    public void setEntryModeType(EntryModeType entryModeType) {
        this.entryModeType = entryModeType;
    }
    
    public boolean isRatioOneToOnePrefered() {
        return ratioOneToOnePrefered;
    }

    public void setRatioOneToOnePrefered(boolean ratioOneToOnePrefered) {
        this.ratioOneToOnePrefered = ratioOneToOnePrefered;
    }
    
    @Override
    public boolean isExternalRequest() {
        return isExternalRequest;
    }

    public void setExternalRequest(boolean isExternalRequest) {
        this.isExternalRequest = isExternalRequest;
    }
    
    public boolean isCaptureRequestedFromExternalApp() {
        return captureRequestedFromExternalApp;
    }
    
    /**
     * Returns null whenever the capture flag is false, even if a URI was set. For example, a
     * Builder given a URI but not the flag produces a param whose getter returns null.
     */
    public Uri getCaptureUriFromExternalApp() {
        if (!isCaptureRequestedFromExternalApp()) {
            return null;
        }
        return captureUriFromExternalApp;
    }
    
    /**
     * A CameraParam already carried in the extra wins; only without it is one derived from the
     * intent action. The log line appears only in debug builds.
     */
    static public CameraParam build(Intent intent) {
        CameraParam cameraParam = intent.getParcelableExtra(CameraParam.PARAM_CAMERA);
        if (cameraParam == null) {
            cameraParam = new CameraParam(intent);
        }
        
        if (AppConfig.isDebug()) {
            LOG.info(String.format("cameraParam : %s, intent : %s", cameraParam, intent));
        }
        
        return cameraParam;
    }

    public void setCaptureRequestedFromExternalApp(boolean captureRequestedFromExternalApp) {
        this.captureRequestedFromExternalApp = captureRequestedFromExternalApp;
    }

    public void setCaptureUriFromExternalApp(Uri captureUriFromExternalApp) {
        this.captureUriFromExternalApp = captureUriFromExternalApp;
    }

    public boolean isHomeChangedFlag() {
        return homeChangedFlag;
    }

    public void setHomeChangedFlag(boolean homeChangedFlag) {
        this.homeChangedFlag = homeChangedFlag;
    }

    /**
     * BEAUTY entry mode overrides the stored value. writeToParcel writes the raw field, so a round
     * trip keeps both the stored type and the entry mode.
     */
    @Override
    public CameraLaunchType getCameraLaunchType() {
        if (EntryModeType.BEAUTY.equals(entryModeType)) {
            return CameraLaunchType.BEAUTY;
        } 
        return cameraLaunchType;
    }

    public void setCameraLaunchType(CameraLaunchType cameraLaunchType) {
        this.cameraLaunchType = cameraLaunchType;
    }

    @Override  
    public int describeContents() {  
        return 0;  
    }  
  
    @Override  
    public void writeToParcel(Parcel dest, int flags) {  
        // Writes in the order the Parcel constructor reads; booleans use 1 for true and 0 for
        // false.
        dest.writeInt(isCaptureRequestedFromExternalApp() ? 1 : 0);  
        // Uses the getter, so a URI stored without the capture flag is parcelled as null.
        dest.writeParcelable(getCaptureUriFromExternalApp(), flags);  
        dest.writeInt(isHomeChangedFlag() ? 1 : 0);
        dest.writeInt(isExternalRequest() ? 1 : 0);
        dest.writeParcelable(cameraLaunchType, flags);
        dest.writeInt(ratioOneToOnePrefered ? 1 : 0);
        dest.writeInt(entryModeType.ordinal());
        dest.writeInt(isStartWithAnimation ? 1 : 0);
    }

    /**
     * Direct edit is ruled out for external requests and for collage launch types.
     */
    public boolean ableToRunDirectEdit() {
        return !isExternalRequest() && !getCameraLaunchType().isCollageMode();
    }

    /**
     * The stored preference is read only when direct edit is allowed at all; otherwise false is
     * returned without touching it.
     */
    public boolean isDirectEdit() {
        if (ableToRunDirectEdit()) {
            return CameraPreferenceAsyncImpl.instance().isDirectEdit();
        }
        return false; 
    }
    
    /**
     * Defaults match the outer class's field defaults. build() hands the collected values to the
     * private Builder constructor; no setter exists for isStartWithAnimation.
     */
    public static final class Builder {
        private boolean captureRequestedFromExternalApp = false;
        private Uri captureUriFromExternalApp;
        private boolean homeChangedFlag = false;
        
        private CameraLaunchType cameraLaunchType = CameraLaunchType.NULL;
        private boolean isExternalRequest = false;
        private EntryModeType entryModeType = EntryModeType.CAMERA;
        private boolean ratioOneToOnePrefered = false;
        
        public Builder cameraLaunchType(CameraLaunchType cameraLaunchType) {
            this.cameraLaunchType = cameraLaunchType;
            return this;
        }

        public Builder captureRequestedFromExternalApp(boolean captureRequestedFromExternalApp) {
            this.captureRequestedFromExternalApp = captureRequestedFromExternalApp;
            return this;
        }

        public Builder captureUriFromExternalApp(Uri captureUriFromExternalApp) {
            this.captureUriFromExternalApp = captureUriFromExternalApp;
            return this;
        }

        public Builder homeChangedFlag(boolean homeChangedFlag) {
            this.homeChangedFlag = homeChangedFlag;
            return this;
        }

        public Builder isExternalRequest(boolean isExternalRequest) {
            this.isExternalRequest = isExternalRequest;
            return this;
        }

        public Builder entryModeType(EntryModeType entryModeType) {
            this.entryModeType = entryModeType;
            return this;
        }

        public Builder ratioOneToOnePrefered(boolean ratioOneToOnePrefered) {
            this.ratioOneToOnePrefered = ratioOneToOnePrefered;
            return this;
        }

        public CameraParam build() {
            return new CameraParam(this);
        }

    }

}
