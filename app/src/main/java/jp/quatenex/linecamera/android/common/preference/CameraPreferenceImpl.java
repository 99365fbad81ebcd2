/*
 * Persists the camera settings in the "cameraSettings" file through HandyPreference, opened with
 * Context.MODE_MULTI_PROCESS. Every getter passes a default that applies when its key is absent.
 * Enum values are stored as strings and parsed back with each type's getType, so the string
 * written by a setter must match what getType accepts. Two values read their keys conditionally:
 * mute picks its key by locale, and touch shot falls back to an older boolean key.
 */
package jp.quatenex.linecamera.android.common.preference;

import android.content.Context;
import android.net.Uri;

import jp.quatenex.linecamera.android.common.model.CameraLaunchType;
import jp.quatenex.linecamera.android.resource.helper.LocaleHelper;
import jp.quatenex.linecamera.android.shooting.model.AspectRatioType;
import jp.quatenex.linecamera.android.shooting.model.FlashType;
import jp.quatenex.linecamera.android.shooting.model.TouchShotType;

public class CameraPreferenceImpl implements CameraPreference {
    /**
     * These strings are the names of entries in the stored file. Renaming one makes existing
     * installs fall back to the getter's default.
     */
    public static final String PREF_KEY_FLIP_FLAG_FOR_SELF_CAMERA = "selfFlipOn";
    public static final String PREF_KEY_PICTURE_CAMERA_ID = "pictureCameraId";
    public static final String PREF_KEY_VIDEO_CAMERA_ID = "videoCameraId";

    public static final String PREF_KEY_PICTURE_FACING_FRONT = "pictureFacingFront";
    public static final String PREF_KEY_VIDEO_FACING_FRONT = "videoFacingFront";
    public static final String PREF_KEY_PICTURE_ASPECT_RATIO = "aspectRatio2";
    public static final String PREF_KEY_VIDEO_ASPECT_RATIO = "videoAspectRatio";
    public static final String PREF_KEY_FLASH = "flash";
    public static final String PREF_KEY_DIRECT_EDIT = "directEdit";

    public static final String PREF_KEY_FOCUS_SOUND_FLAG = "focusSoundOn";

    public static final String PREF_KEY_TOUCH_SHOT_TYPE = "touchShotType";
    public static final String PREF_KEY_TOUCH_SHOT_MODE_FLAG = "touchShotModeFlag"; // 旧形式のフラグ。PREF_KEY_TOUCH_SHOT_TYPE が無い場合のみ参照

    public static final String PREF_KEY_GRID_MODE_FLAG = "isGridOn";
    public static final String PREF_KEY_LEVEL_ON = "isInclinometerOn";
    public static final String PREF_KEY_MUTE_FLAG = "shutterSoundFlag";
    public static final String PREF_KEY_NEW_MUTE_FLAG = "muteFlag";
    public static final String PREF_KEY_PREVIEW_CAPTURE_FLAG = "previewCaptureFlag";
    public static final String PREF_KEY_SAVED_IMAGE_URI = "savedImageUri";
    public static final String PREF_KEY_ZOOM_ON = "zoomOn_12_1_0";
    public static final String PREF_KEY_EXPOSURE_ON = "exposureOn_12_1_0";

    public static final String PREFERENCE_FILE_NAME = "cameraSettings";
    /**
     * The single store that every getter and setter here reads and writes.
     */
    private final HandyPreference pref;

    CameraPreferenceImpl(Context context) {
        pref = new HandyPreference(context, PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
    }

    @Override
    public void setFlashType(FlashType flashType) {
        // A null flashType fails here with a NullPointerException, because paramName is read from
        // it.
        pref.putString(PREF_KEY_FLASH, flashType.paramName);
    }

    @Override
    public FlashType getFlashType() {
        // With nothing stored, the result is AUTO.
        return FlashType.getType(pref.getString(PREF_KEY_FLASH, FlashType.AUTO.paramName));
    }

    @Override
    public AspectRatioType getPictureAspectRatioType() {
        // Picture ratio defaults to THREE_TO_FOUR; video ratio, below, defaults to
        // NINE_TO_SIXTEEN.
        return AspectRatioType.getType(pref.getString(PREF_KEY_PICTURE_ASPECT_RATIO, AspectRatioType.THREE_TO_FOUR.toString()));
    }

    @Override
    public void setPictureAspectRatioType(AspectRatioType aspectRatioType) {
        pref.putString(PREF_KEY_PICTURE_ASPECT_RATIO, aspectRatioType.toString());
    }

    @Override
    public AspectRatioType getVideoAspectRatioType() {
        return AspectRatioType.getType(pref.getString(PREF_KEY_VIDEO_ASPECT_RATIO, AspectRatioType.NINE_TO_SIXTEEN.toString()));
    }

    @Override
    public void setVideoAspectRatioType(AspectRatioType aspectRatioType) {
        pref.putString(PREF_KEY_VIDEO_ASPECT_RATIO, aspectRatioType.toString());
    }

    @Override
    public Integer getPictureCameraId() {
        // The picture default comes from the HOME launch type and the video default from
        // HOME_VIDEO, so the two can differ.
        return pref.getInt(PREF_KEY_PICTURE_CAMERA_ID, CameraLaunchType.HOME.getDefaultCameraId());
    }

    @Override
    public void setPictureCameraId(Integer pictureCameraId) {
        // The Integer is unboxed for putInt, so it must not be null.
        pref.putInt(PREF_KEY_PICTURE_CAMERA_ID, pictureCameraId);
    }

    @Override
    public Integer getVideoCameraId() {
        return pref.getInt(PREF_KEY_VIDEO_CAMERA_ID, CameraLaunchType.HOME_VIDEO.getDefaultCameraId());
    }

    @Override
    public void setVideoCameraId(Integer cameraId) {
        pref.putInt(PREF_KEY_VIDEO_CAMERA_ID, cameraId);
    }

    @Override
    public boolean isMirrorMode() {
        // Mirror mode defaults to true; every other boolean here defaults to false.
        return pref.getBoolean(PREF_KEY_FLIP_FLAG_FOR_SELF_CAMERA, true);
    }

    @Override
    public void setMirrorMode(boolean selfFlipFlag) {
        pref.putBoolean(PREF_KEY_FLIP_FLAG_FOR_SELF_CAMERA, selfFlipFlag);
    }

    @Override
    public boolean isDirectEdit() {
        return pref.getBoolean(PREF_KEY_DIRECT_EDIT, false);
    }

    @Override
    public void setDirectEdit(boolean directEditFlag) {
        pref.putBoolean(PREF_KEY_DIRECT_EDIT, directEditFlag);
    }

    @Override
    public boolean getFocusSoundOn() {
        return pref.getBoolean(PREF_KEY_FOCUS_SOUND_FLAG, false);
    }

    @Override
    public void setFocusSoundOn(boolean focusSoundFlag) {
        pref.putBoolean(PREF_KEY_FOCUS_SOUND_FLAG, focusSoundFlag);
    }

    @Override
    public TouchShotType getTouchShotType() {
        TouchShotType touchShotType;
        // The new string key wins whenever it is present. The legacy boolean is used only when the
        // new key is absent and the legacy key exists; for example, a legacy value of true gives
        // ON. The setter writes only the new key, so after the first save the legacy flag is no
        // longer read.
        if (!pref.contains(PREF_KEY_TOUCH_SHOT_TYPE) && pref.contains(PREF_KEY_TOUCH_SHOT_MODE_FLAG)) {
            // 旧形式のフラグからの遷移処理
            boolean compatTouchShotModeFlag = pref.getBoolean(PREF_KEY_TOUCH_SHOT_MODE_FLAG, false);
            touchShotType = compatTouchShotModeFlag ? TouchShotType.ON : TouchShotType.OFF;
        } else {
            touchShotType = TouchShotType.getType(pref.getString(PREF_KEY_TOUCH_SHOT_TYPE, TouchShotType.OFF.toString()));
        }
        return touchShotType;
    }

    @Override
    public void setTouchShotType(TouchShotType touchShotType) {
        pref.putString(PREF_KEY_TOUCH_SHOT_TYPE, touchShotType.toString());
    }

    @Override
    public boolean isGridOn() {
        return pref.getBoolean(PREF_KEY_GRID_MODE_FLAG, false);
    }

    @Override
    public void setGridOn(boolean gridModeFlag) {
        pref.putBoolean(PREF_KEY_GRID_MODE_FLAG, gridModeFlag);
    }

    @Override
    public boolean isLevelOn() {
        return pref.getBoolean(PREF_KEY_LEVEL_ON, false);
    }

    @Override
    public void setLevelOn(boolean inclinometerModeFlag) {
        pref.putBoolean(PREF_KEY_LEVEL_ON, inclinometerModeFlag);
    }

    @Override
    public void setMuteOn(boolean muteOn) {
        // The setter and getter both go through getMuteKey, so a value reads back only while the
        // locale check gives the same answer. If it changes, the other key is used and its own
        // stored value or the default false applies.
        pref.putBoolean(getMuteKey(), muteOn);
    }

    // ミュート警告を表示する地域では別のキーを使う
    private String getMuteKey() {
        return LocaleHelper.needToShowMuteAlert() ? PREF_KEY_NEW_MUTE_FLAG : PREF_KEY_MUTE_FLAG;
    }

    @Override
    public boolean isMuteOn() {
        return pref.getBoolean(getMuteKey(), false);
    }

    @Override
    public void setPreviewCaptureOn(boolean previewCaptureOn) {
        pref.putBoolean(PREF_KEY_PREVIEW_CAPTURE_FLAG, previewCaptureOn);
    }

    @Override
    public boolean isPreviewCaptureOn() {
        return pref.getBoolean(PREF_KEY_PREVIEW_CAPTURE_FLAG, false);
    }

    /**
     * Tells "never set" apart from "set to false", which isPreviewCaptureOn cannot do because its
     * default is false.
     */
    public boolean isPreviewCaptureConfigured() {
        return pref.contains(PREF_KEY_PREVIEW_CAPTURE_FLAG);
    }

    @Override
    public void setSavedImageUri(Uri uri) {
        // A null argument is stored as EMPTY_URI's string, so the key is always written.
        uri = (uri == null) ? EMPTY_URI : uri;
        pref.putString(PREF_KEY_SAVED_IMAGE_URI, uri.toString());
    }

    @Override
    public Uri getSavedImageUri() {
        String saved = pref.getString(PREF_KEY_SAVED_IMAGE_URI, null);
        // An absent key gives EMPTY_URI, and a stored string is parsed back, so callers do not get
        // null from this method.
        return saved == null ? EMPTY_URI : Uri.parse(saved);
    }

    @Override
    public boolean isZoomOn() {
        return pref.getBoolean(PREF_KEY_ZOOM_ON, false);
    }

    @Override
    public void setZoomOn(boolean zoomOn) {
        pref.putBoolean(PREF_KEY_ZOOM_ON, zoomOn);
    }

    @Override
    public boolean isExposureOn() {
        return pref.getBoolean(PREF_KEY_EXPOSURE_ON, false);
    }

    @Override
    public void setExposureOn(boolean exposureOn) {
        pref.putBoolean(PREF_KEY_EXPOSURE_ON, exposureOn);
    }
}
