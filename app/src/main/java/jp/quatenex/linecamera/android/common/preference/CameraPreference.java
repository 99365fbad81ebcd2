/*
 * Declares the camera settings contract as paired getters and setters, one pair per setting, plus
 * one shared placeholder URI. Two classes in this package implement it. CameraPreferenceImpl reads
 * and writes a preferences file directly. CameraPreferenceAsyncImpl keeps the values in memory,
 * queues writes to the file on a background executor, and posts bus events. Object types such as
 * the enums, Integer and Uri let that cache use null to mean a value has not been loaded yet.
 */
package jp.quatenex.linecamera.android.common.preference;

import android.net.Uri;

import jp.quatenex.linecamera.android.shooting.model.AspectRatioType;
import jp.quatenex.linecamera.android.shooting.model.FlashType;
import jp.quatenex.linecamera.android.shooting.model.TouchShotType;

public interface CameraPreference {
    public void setFlashType(FlashType flashType);
    public FlashType getFlashType();

    public AspectRatioType getPictureAspectRatioType();
    public void setPictureAspectRatioType(AspectRatioType aspectRatioType);

    public AspectRatioType getVideoAspectRatioType();
    public void setVideoAspectRatioType(AspectRatioType aspectRatioType);

    /**
     * Returns a boxed Integer, so the caching implementation can use null to mean "not loaded
     * yet".
     */
    public Integer getPictureCameraId();
    public void setPictureCameraId(Integer cameraId);

    public Integer getVideoCameraId();
    public void setVideoCameraId(Integer cameraId);

    public boolean isMirrorMode();
    public void setMirrorMode(boolean selfFlipFlag);

    public boolean isDirectEdit();
    public void setDirectEdit(boolean directEditFlag);

    public boolean getFocusSoundOn();
    public void setFocusSoundOn(boolean focusSoundFlag);

    public TouchShotType getTouchShotType();
    public void setTouchShotType(TouchShotType touchShotType);

    public boolean isGridOn();
    public void setGridOn(boolean gridModeFlag);

    public boolean isLevelOn();
    public void setLevelOn(boolean levelOn);

    void setMuteOn(boolean muteFlag);
    boolean isMuteOn();

    void setPreviewCaptureOn(boolean previewCaptureFlag);
    boolean isPreviewCaptureOn();

    void setSavedImageUri(Uri uri);
    Uri getSavedImageUri();

    public boolean isZoomOn();
    public void setZoomOn(boolean zoomOn);

    public boolean isExposureOn();
    public void setExposureOn(boolean exposureOn);

    /**
     * Placeholder for "no saved image". CameraPreferenceImpl writes its string form when given a
     * null URI and returns it when nothing is stored, so getSavedImageUri never yields null from
     * that class.
     */
    public static final Uri EMPTY_URI = Uri.parse("");
}
