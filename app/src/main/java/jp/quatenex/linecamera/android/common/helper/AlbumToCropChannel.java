/*
 * Runs a two-step flow: the user picks an image from an album (the system picker or the app's own
 * gallery), then a crop screen opens. How that crop screen is set up and how its result is handled
 * depend on a strategy built from StrategyType in the constructor. The host Activity or Fragment
 * must forward its results to onActivityResult. Request code 1001 (and 1002 for LIVE_PHOTO_STAMP)
 * goes to onAlbumResult, which hands the picked URI to the strategy's runCropActivity. Request
 * code 1003 (and 1004 for LIVE_PHOTO_STAMP) goes to the strategy's onCropResult. Each strategy
 * copies owner, fragment and crop ratio from the channel when it is built, so those channel fields
 * must be set first.
 */
package jp.quatenex.linecamera.android.common.helper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.PlatformUtils;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.exception.OutOfMemoryException;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.bitmap.loader.BitmapLoader;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.param.CropParam;
import jp.quatenex.linecamera.android.activity.param.CropRatioWrapper;
import jp.quatenex.linecamera.android.activity.param.PhotoStampParam;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.util.CameraBitmapDecoder;
import jp.quatenex.linecamera.android.crop.CropImageActivity;
import jp.quatenex.linecamera.android.crop.CropPhotoStampActivity;
import jp.quatenex.linecamera.android.crop.helper.CropImageHelper;
import jp.quatenex.linecamera.android.crop.model.BorderResult;
import jp.quatenex.linecamera.android.gallery.enums.GalleryType;
import jp.quatenex.linecamera.android.gallery.enums.StartMode;
import jp.quatenex.linecamera.android.gallery.util.GalleryIntentBuilder;

public class AlbumToCropChannel {
    protected final static LogObject LOG = new LogObject(AlbumToCropChannel.class.getSimpleName());
    
    /**
     * Bundle keys written by onSaveState and read by onRestoreState; renaming one means a restore
     * will not find state saved under the old key.
     */
    static final String STATE_EDIT_MODE = "editMode";
    static final String STATE_ABLE_TO_BEAUTYFY = "ableToBeautify";
    static final String STATE_CROP_IMAGE_URI = "saveCropImageUri";
    static final String STATE_PHOTO_STAMP_PARAM = "photoStampParam";
    /**
     * Area code sent with the "photoselect" stats event in onAlbumResult.
     */
    static final String AREA_CODE_PTA = "cmr_pta";
    
    /**
     * File name that getExternalSavedPhotoPath appends to the external cache directory.
     */
    public static final String TEMP_CROP_AND_SEPERATED_LINECAMERA_EDIT = "tmp_external_output.tmp";
    
    /**
     * PhotoStampChannelStrategy passes nulls for both arguments when loading fails;
     * ThemeBgChannelStrategy always passes a null border.
     */
    public interface OnCropResultListener {
        void onResult(SafeBitmap cropPicture, BorderResult borderResult);
    }

    private Activity owner;
    private Fragment fragment;
    private ChannelStrategy channelStrategy;
    private StrategyType strategyType;
    private CropRatioWrapper cropRatioWrapper;
    /**
     * Sent with the stats event in onAlbumResult and copied into the crop parameters by
     * CopAndEditChannelStrategy when it launches the crop screen.
     */
    private EditMode editMode = EditMode.EDIT;
    /**
     * Output file of the photo stamp crop, set in runCropActivity and read back in onCropResult.
     * It is saved with the instance state because the host can be recreated while the crop screen
     * is open.
     */
    private Uri photoStampImageUri;
    private PhotoStampParam photoStampParam;
    /**
     * Only carried through onSaveState and onRestoreState here.
     */
    private boolean ableToBeautify = false;
    
    /**
     * Picks the exit animation in startLineCameraAlbumActivity and is reset to false after one
     * animated launch.
     */
    private boolean noScaleDownAnimation;

    /**
     * Each constant builds its own strategy; CROP_ONLY and CROP_AND_EDIT ignore the listener, so
     * no result ever reaches a caller for those types.
     */
    public static enum StrategyType {
        PHOTO_STAMP {
            public ChannelStrategy getNewChannelStrategy(AlbumToCropChannel cropChannel,
                    OnCropResultListener listener) {
                return new PhotoStampChannelStrategy(cropChannel, listener, false);
            }
        },
        LIVE_PHOTO_STAMP {
            public ChannelStrategy getNewChannelStrategy(AlbumToCropChannel cropChannel,
                    OnCropResultListener listener) {
                return new PhotoStampChannelStrategy(cropChannel, listener, true);
            }
        },
        CROP_ONLY {
            public ChannelStrategy getNewChannelStrategy(AlbumToCropChannel cropChannel,
                    OnCropResultListener listener) {
                return new CopOnlyChannelStrategy(cropChannel);
            }
        },
        CROP_AND_EDIT {
            public ChannelStrategy getNewChannelStrategy(AlbumToCropChannel cropChannel,
                    OnCropResultListener listener) {
                return new CopAndEditChannelStrategy(cropChannel);
            }
        },
        THEME_BACKGROUND {
            @Override
            public ChannelStrategy getNewChannelStrategy(AlbumToCropChannel cropChannel,
                    OnCropResultListener listener) {
                return new ThemeBgChannelStrategy(cropChannel, listener);
            }
        };

        public abstract ChannelStrategy getNewChannelStrategy(AlbumToCropChannel cropChannel,
                OnCropResultListener listener);
    }

    public void setDecoEditType(EditMode editMode) {
        this.editMode = editMode;
    }

    public EditMode getDecoEditType() {
        return this.editMode;
    }

    /**
     * Always uses CROP_ONLY with no listener and no fragment, so crop screens launch from the
     * activity.
     */
    public AlbumToCropChannel(Activity owner, CropRatioWrapper cropRatioWrapper) {
        this.owner = owner;
        this.strategyType = StrategyType.CROP_ONLY;
        this.cropRatioWrapper = cropRatioWrapper;
        this.channelStrategy = StrategyType.CROP_ONLY.getNewChannelStrategy(this,
                null);
    }

    /**
     * The crop ratio stays null here.
     */
    public AlbumToCropChannel(Activity owner, StrategyType type) {
        this(owner, type, (OnCropResultListener) null);
    }

    public AlbumToCropChannel(Activity owner, StrategyType type, CropRatioWrapper cropRatioWrapper, OnCropResultListener listener) {
        this.owner = owner;
        this.strategyType = type;
        this.cropRatioWrapper = cropRatioWrapper;
        this.channelStrategy = type.getNewChannelStrategy(this, listener);
    }

    /**
     * cropRatioWrapper is left null, so a THEME_BACKGROUND or CROP_ONLY strategy built here gets a
     * null ratio; only THEME_BACKGROUND can receive one later through setCropRatio.
     */
    public AlbumToCropChannel(Activity owner, StrategyType type, OnCropResultListener listener) {
        this.owner = owner;
        this.strategyType = type;
        this.channelStrategy = type.getNewChannelStrategy(this, listener);
    }

    /**
     * Fields are assigned before the strategy is created because the strategy constructors copy
     * owner, fragment and crop ratio. owner comes from fragment.getActivity(), so the fragment
     * should be attached when this runs.
     */
    public AlbumToCropChannel(Fragment fragment, StrategyType type,
            CropRatioWrapper cropRatioWrapper,
            OnCropResultListener listener) {
        this.owner = fragment.getActivity();
        this.fragment = fragment;
        this.strategyType = type;
        this.cropRatioWrapper = cropRatioWrapper;
        this.channelStrategy = type.getNewChannelStrategy(this, listener);
    }

    public AlbumToCropChannel(Fragment fragment, StrategyType type, OnCropResultListener listener) {
        this.owner = fragment.getActivity();
        this.fragment = fragment;
        this.strategyType = type;
        this.channelStrategy = type.getNewChannelStrategy(this, listener);
    }

    /**
     * Request code 1003 is the one onActivityResult routes to the strategy's onCropResult.
     */
    static void executeCrop(Activity owner, Intent intent) {
        owner.startActivityForResult(intent, 1003);
    }

    static void executeCrop(Fragment owner, Intent intent) {
        owner.startActivityForResult(intent, 1003);
    }

    /**
     * Crops into a prepared output file, loads that file into memory off the main thread, deletes
     * it, then reports the bitmap with the crop border. LIVE_PHOTO_STAMP differs only by
     * fromLiveMode and request code 1004.
     */
    static class PhotoStampChannelStrategy implements ChannelStrategy {
        private Activity owner;
        private Fragment fragment;
        AlbumToCropChannel cropChannel;
        private OnCropResultListener listener;
        private boolean fromLiveMode;

        public PhotoStampChannelStrategy(AlbumToCropChannel cropChannel,
                OnCropResultListener listener, boolean fromLiveMode) {
            this.owner = cropChannel.owner;
            this.fragment = cropChannel.fragment;
            this.cropChannel = cropChannel;
            this.listener = listener;
            this.fromLiveMode = fromLiveMode;
        }

        @Override
        public void onCropResult(int resultCode, final Intent data) {
            // On cancel the listener is not called at all.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            // The URI was stored by runCropActivity or restored from saved state; without it there
            // is no file to load.
            if (cropChannel.photoStampImageUri == null) {
                CustomToastHelper.showWarn(owner,
                        R.string.album_select_error);
            } else {
                SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(owner,
                        new HandyAsyncCommandEx() {
                            Bitmap bitmap;

                            @Override
                            public boolean executeExceptionSafely() throws Exception {
                                // Runs on the worker thread; the decoded bitmap is held in the
                                // command object for onResult.
                                bitmap = BitmapLoader.loadBitmap(cropChannel.photoStampImageUri
                                        .getPath());
                                return true;
                            }

                            @Override
                            public void onResult(boolean result, Exception e) {
                                // Out of memory gets its own message. The listener is still called
                                // with nulls so the caller learns the load ended.
                                if (!result) {
                                    if (e instanceof OutOfMemoryException) {
                                        CustomToastHelper.showWarn(owner,
                                                R.string.exception_out_of_memory);
                                    } else {
                                        CustomToastHelper.showWarn(owner,
                                                R.string.failed_to_load_photo_for_editing);
                                    }
                                    sendResult(null, null);
                                    return;
                                }
                                // The temporary output file is removed once its pixels are in
                                // memory.
                                File file = new File(cropChannel.photoStampImageUri.getPath());
                                if (file.exists()) {
                                    file.delete();
                                }
                                Date today = new Date();
                                // Locale.ENGLISH keeps the name in ASCII digits whatever the
                                // device locale is. The name is "mystamp_" followed by
                                // year-month-day-hour-minute-second joined with dashes.
                                SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss",
                                        Locale.ENGLISH);
                                String bitmapUri = "mystamp_" + date.format(today);
                                SafeBitmap cropPicture = new SafeBitmap(bitmap, bitmapUri);
                                // Border chosen on the crop screen, read from the "resultBorder"
                                // extra; it is null if the extra is absent.
                                BorderResult borderResult = data
                                        .getParcelableExtra("resultBorder");

                                sendResult(cropPicture, borderResult);
                            }
                        });
                task.executeOnMultiThreaded();
            }
        }

        private void sendResult(SafeBitmap cropPicture, BorderResult borderResult) {
            if (listener != null) {
                listener.onResult(cropPicture, borderResult);
            }
        }

        /**
         * The output URI is prepared before launch so onCropResult knows where to read. If it
         * cannot be prepared, a warning is shown and nothing is launched.
         */
        public void runCropActivity(Uri inputImageUri) {
            Intent intent = new Intent(owner, CropPhotoStampActivity.class);

            // 1. inputImageUri
            intent.setDataAndType(inputImageUri, "image/*");

            // 2. outputImageUri
            cropChannel.photoStampImageUri = CropImageHelper.prepareOutputUri(owner);
            if (cropChannel.photoStampImageUri == null) {
                CustomToastHelper.showWarn(owner,
                        R.string.album_select_error);
                return;
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cropChannel.photoStampImageUri);

            // 3. PhotoStampParam
            intent.putExtra("photoStampParam", cropChannel.photoStampParam);
            intent.putExtra("fromLiveMode", fromLiveMode);

            int reqCode;
            // With 1004, isAlbumCropRequest and onActivityResult accept the result only because
            // strategyType is LIVE_PHOTO_STAMP; other types use 1003.
            if (cropChannel.strategyType == StrategyType.LIVE_PHOTO_STAMP) {
                reqCode = 1004;
            } else {
                reqCode = 1003;
            }

            // Launching from the fragment sends the result to the fragment's onActivityResult
            // rather than the activity's.
            if (fragment != null) {
                fragment.startActivityForResult(intent, reqCode);
            } else {
                owner.startActivityForResult(intent, reqCode);
            }
        }
    }

    /**
     * Crops a theme background and reports it through the listener. On success it decodes a fixed
     * file from internal storage instead of reading pixels from the result intent.
     */
    static class ThemeBgChannelStrategy implements ChannelStrategy {
        private Activity owner;
        private Fragment fragment;
        private OnCropResultListener listener;
        private CropRatioWrapper cropRatioWrapper;

        public ThemeBgChannelStrategy(AlbumToCropChannel cropChannel, OnCropResultListener listener) {
            this.listener = listener;
            this.owner = cropChannel.owner;
            this.fragment = cropChannel.fragment;
            this.cropRatioWrapper = cropChannel.cropRatioWrapper;
        }

        /**
         * Affects only crop screens launched after this call.
         */
        public void setCropRatio(CropRatioWrapper cropRatioWrapper) {
            this.cropRatioWrapper = cropRatioWrapper;
        }

        @Override
        public void onCropResult(int resultCode, final Intent data) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            // A missing result intent ends the flow silently, without a warning or a listener
            // call.
            if (data == null) {
                return;
            }

            // A result whose action string is blank is treated as a failed selection.
            if (StringUtils.isBlank(data.getAction())) {
                CustomToastHelper.showWarn(owner,
                        R.string.album_select_error);
                return;
            }

            SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(owner,
                    new HandyAsyncCommandEx() {
                        SafeBitmap bitmap;

                        @Override
                        public boolean executeExceptionSafely() throws Exception {
                            // Reads the fixed name "homeBgCropPhotoURI" under the internal files
                            // directory.
                            bitmap = CameraBitmapDecoder.decodeFile(PlatformUtils.getInternalFilesDir() + "/" + "homeBgCropPhotoURI", "homeBgCropPhotoURI", 3);
                            // A decode that yields no bitmap counts as failure even when no
                            // exception is thrown.
                            if(SafeBitmap.getBitmapSafely(bitmap) == null) {
                                return false;
                            } else {
                                return true;
                            }
                        }

                        @Override
                        public void onResult(boolean result, Exception e) {
                            if (!result) {
                                if (e instanceof OutOfMemoryException) {
                                    CustomToastHelper.showWarn(owner,
                                            R.string.exception_out_of_memory);
                                } else {
                                    CustomToastHelper.showWarn(owner,
                                            R.string.failed_to_load_photo_for_editing);
                                }
                                sendResult(null);
                                return;
                            }

                            sendResult(bitmap);
                        }
                    });
            task.executeOnMultiThreaded();
        }

        private void sendResult(SafeBitmap cropPicture) {
            if (listener != null) {
                listener.onResult(cropPicture, null);
            }
        }

        /**
         * Every onward navigation is turned off and only the image is cropped in EDIT mode. The
         * output goes to a URI prepared for theme backgrounds, using the current crop ratio.
         */
        @Override
        public void runCropActivity(Uri inputImageUri) {
            Intent intent = new Intent(owner, CropImageActivity.class);
            CropParam cropParam = new CropParam.Builder(owner, owner.getIntent())
            .setInputImageUri(inputImageUri)
            .build();
            cropParam.ableToGoToEdit = false;
            cropParam.ableToGoToShare = false;
            cropParam.ableToGoToHome = false;
            cropParam.ableToGoToCamera = false;
            cropParam.editMode = EditMode.EDIT;
            cropParam.onlyCropImage = true;
            cropParam.cropRatioWrapper = cropRatioWrapper;
            cropParam.outputImageUri = CropImageHelper.prepareOutputUriForThemeBg(owner);
            intent.putExtra("crop", cropParam);
            if (fragment != null) {
                executeCrop(fragment, intent);
            } else {
                executeCrop(owner, intent);
            }
        }
    }

    /**
     * Returns the external cache directory path followed by "/tmp_external_output.tmp".
     */
    public static String getExternalSavedPhotoPath() {
        String savedPhotoPath = PlatformUtils.getExternalCacheDir().getAbsolutePath();
        savedPhotoPath += "/";
        savedPhotoPath += TEMP_CROP_AND_SEPERATED_LINECAMERA_EDIT;
        return savedPhotoPath;
    }

    /**
     * Launches a crop screen with navigation off and the stored ratio, and ignores its result. It
     * always launches from the activity, so the result returns there even if the channel was built
     * from a fragment.
     */
    static class CopOnlyChannelStrategy implements ChannelStrategy {
        private Activity owner;
        private CropRatioWrapper cropRatioWrapper;

        public CopOnlyChannelStrategy(AlbumToCropChannel cropChannel) {
            this.owner = cropChannel.owner;
            this.cropRatioWrapper = cropChannel.cropRatioWrapper;
        }

        @Override
        public void onCropResult(int resultCode, final Intent data) {
        }

        @Override
        public void runCropActivity(Uri inputImageUri) {
            Intent intent = new Intent(owner, CropImageActivity.class);
            CropParam cropParam = new CropParam.Builder(owner, owner.getIntent())
            .setInputImageUri(inputImageUri).build();
            cropParam.ableToGoToEdit = false;
            cropParam.ableToGoToShare = false;
            cropParam.ableToGoToHome = false;
            cropParam.ableToGoToCamera = false;
            cropParam.cropRatioWrapper = this.cropRatioWrapper;
            intent.putExtra("crop", cropParam);
            executeCrop(owner, intent);
        }
    }

    /**
     * Launches a crop screen that may move on to editing. The edit mode is read from the channel
     * at launch time, so setDecoEditType must be called before the album result arrives.
     */
    static class CopAndEditChannelStrategy implements ChannelStrategy {
        private final Activity owner;
        private final AlbumToCropChannel cropChannel;

        public CopAndEditChannelStrategy(AlbumToCropChannel cropChannel) {
            this.owner = cropChannel.owner;
            this.cropChannel = cropChannel;
        }

        @Override
        public void onCropResult(int resultCode, final Intent data) {
        }

        @Override
        public void runCropActivity(Uri inputImageUri) {
            Intent intent = new Intent(owner, CropImageActivity.class);
            CropParam cropParam = new CropParam.Builder(owner, owner.getIntent())
            .setInputImageUri(inputImageUri).build();
            cropParam.editMode = cropChannel.getDecoEditType();
            cropParam.ableToGoToCamera = false;
            cropParam.ableToGoToEdit = true;
            intent.putExtra("crop", cropParam);
            executeCrop(owner, intent);
        }
    }

    /**
     * runCropActivity receives the URI picked in the album; onCropResult receives the crop
     * screen's result code and intent.
     */
    interface ChannelStrategy {
        void onCropResult(int resultCode, final Intent data);

        void runCropActivity(Uri inputImageUri);
    }

    /**
     * Request code 1001 routes the result to onAlbumResult. The stored photo stamp parameters are
     * reset to null.
     */
    public void startSystemAlbumActivity() {
        startSystemAlbumActivity(null, 1001);
    }

    /**
     * photoStampParam is stored first so PhotoStampChannelStrategy can put it into the crop intent
     * after the pick. onActivityResult routes only 1001, and 1002 for LIVE_PHOTO_STAMP, to the
     * album handler.
     */
    public void startSystemAlbumActivity(PhotoStampParam photoStampParam, int requestCode) {
        this.photoStampParam = photoStampParam;
        Intent intent = new Intent(Intent.ACTION_PICK).setType("image/*");
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            owner.startActivityForResult(intent, requestCode);
        }
    }

    public boolean startLineCameraAlbumActivity(PhotoStampParam photoStampParam, int requestCode, boolean withAnimation) {
        this.photoStampParam = photoStampParam;
        // Either photo stamp type opens the gallery in photo stamp mode.
        boolean isPhotoStamp = strategyType.equals(StrategyType.PHOTO_STAMP)
                || strategyType.equals(StrategyType.LIVE_PHOTO_STAMP);

        Intent intent = new GalleryIntentBuilder.Builder(owner, GalleryType.ALBUM)
            .startMode(StartMode.NONE)
            .isPhotoStamp(isPhotoStamp)
            .isHideExtraButton(true)
            .isStartWithAnimation(withAnimation)
            .build();
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            owner.startActivityForResult(intent, requestCode);
        }
        // overridePendingTransition applies to the activity start just made, so it must follow
        // startActivityForResult. The exit animation without scaling is used once, then the flag
        // goes back to false.
        if (withAnimation) {
            owner.overridePendingTransition(R.anim.gallery_start_enter,
                    noScaleDownAnimation ? R.anim.gallery_start_exit_without_scale : R.anim.gallery_start_exit);
            noScaleDownAnimation = false;
        }
        return true;
    }

    /**
     * Must match the routing in onActivityResult. For example, 1002 returns true only for
     * LIVE_PHOTO_STAMP and false for PHOTO_STAMP.
     */
    public boolean isAlbumCropRequest(int requestCode) {
        return requestCode == 1001
                || (strategyType == StrategyType.LIVE_PHOTO_STAMP
                    && requestCode == 1002)
                || requestCode == 1003
                || (strategyType == StrategyType.LIVE_PHOTO_STAMP
                    && requestCode == 1004);
    }

    /**
     * Returns false for codes it does not own so the host can handle them. For example, 1004 under
     * PHOTO_STAMP is not processed.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean processed = true;

        if (requestCode == 1001
                || (strategyType == StrategyType.LIVE_PHOTO_STAMP
                && requestCode == 1002)) {
            onAlbumResult(resultCode, data);
        } else if (requestCode == 1003
                || (strategyType == StrategyType.LIVE_PHOTO_STAMP
                && requestCode == 1004)) {
            channelStrategy.onCropResult(resultCode, data);
        } else {
            processed = false;
        }
        return processed;
    }

    /**
     * Only RESULT_OK does anything. The stats event is sent before the data is checked, so a pick
     * that returns no URI is still counted.
     */
    public void onAlbumResult(int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                NStatHelper.sendEvent(getDecoEditType(), AREA_CODE_PTA, "photoselect");
                if (data == null || data.getData() == null) {
                    CustomToastHelper.showWarn(owner,
                            R.string.album_select_error);
                    break;
                }
                channelStrategy.runCropActivity(data.getData());
                break;
            default:
                break;
        }
    }

    /**
     * strategyType, crop ratio and listener are not saved; they come from the constructor again
     * when the host is rebuilt.
     */
    public void onSaveState(Bundle outState) {
        outState.putSerializable(STATE_EDIT_MODE, editMode);
        outState.putParcelable(STATE_CROP_IMAGE_URI, photoStampImageUri);
        outState.putParcelable(STATE_PHOTO_STAMP_PARAM, photoStampParam);
        outState.putBoolean(STATE_ABLE_TO_BEAUTYFY, ableToBeautify);
    }

    /**
     * Expects a Bundle written by onSaveState. The boolean falls back to false if its key is
     * missing.
     */
    public void onRestoreState(Bundle savedInstanceState) {
        editMode = (EditMode) savedInstanceState.getSerializable(STATE_EDIT_MODE);
        photoStampImageUri = savedInstanceState.getParcelable(STATE_CROP_IMAGE_URI);
        photoStampParam = savedInstanceState.getParcelable(STATE_PHOTO_STAMP_PARAM);
        ableToBeautify = savedInstanceState.getBoolean(STATE_ABLE_TO_BEAUTYFY, false);
    }

    /**
     * Other types ignore the call. The cast holds because THEME_BACKGROUND always builds a
     * ThemeBgChannelStrategy. The strategy is updated too because it keeps its own copy of the
     * ratio.
     */
    public void setCropRatio(CropRatioWrapper cropRatioWrapper) {
        if (strategyType == StrategyType.THEME_BACKGROUND) {
            this.cropRatioWrapper = cropRatioWrapper;
            ((ThemeBgChannelStrategy)channelStrategy).setCropRatio(cropRatioWrapper);
        }
    }

}
