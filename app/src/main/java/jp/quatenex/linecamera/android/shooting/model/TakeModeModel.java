/*
 * Keeps per-shooting-mode state for picture and video: the chosen aspect ratio, an effective
 * aspect ratio and a camera id. The chosen ratio and the camera id are read from and written to
 * CameraPreferenceAsyncImpl, which has separate picture and video entries. onSaveState() and
 * restoreState() carry all three values through a Bundle. The ratio is loaded lazily on the first
 * get, while the camera id is set only by loadAllFromPref(), saveAllToPref(), set() or
 * restoreState(). Picture also forwards the section layout index to the state preferences; Video
 * has none.
 */
package jp.quatenex.linecamera.android.shooting.model;

import android.os.Bundle;

import jp.quatenex.linecamera.android.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.CameraStatePreferenceAsyncImpl;

/**
 * 촬영모드별 정보
 */
public abstract class TakeModeModel {
    private final static String KEY_ASPECT_RATIO_TYPE = "aspectRatioType";
    private final static String KEY_CAMERA_ID = "cameraId";
    private final static String KEY_EFF_ASPECT_RATIO_TYPE = "effAspectRatioType";

    /**
     * transient keeps the preference singleton out of serialized copies of the model.
     */
    final transient CameraPreferenceAsyncImpl pref = CameraPreferenceAsyncImpl.instance();

    /**
     * No method here writes this value to preferences; it persists only through the Bundle.
     */
    private AspectRatioType effAspectRatioType = AspectRatioType.THREE_TO_FOUR;

    AspectRatioType aspectRatioType;
    /**
     * Stays null until a loader, saver, set() or restoreState() assigns it; getCameraId() and
     * onSaveState() unbox it, so calling them earlier throws NullPointerException.
     */
    protected Integer cameraId = null;

    public abstract AspectRatioType getAspectRatioType();

    public AspectRatioType getEffAspectRatioType() {
        return effAspectRatioType;
    }

    public void setEffAspectRatioType(AspectRatioType surfaceAspectRatioType) {
        this.effAspectRatioType = surfaceAspectRatioType;
    }

    public abstract void setAspectRatioType(AspectRatioType value, boolean isChangePreference);

    public abstract void setSectionLayoutIndex(int value);
    public abstract int getSectionLayoutIndex();

    /**
     * Copies only the camera id; both ratios are left alone.
     */
    public void set(TakeModeModel model) {
        this.cameraId = model.cameraId;
    }

    /**
     * Reads the field rather than getAspectRatioType(), so the ratio must already be loaded or
     * set, or name() throws.
     */
    public void onSaveState(Bundle outState) {
        outState.putString(KEY_ASPECT_RATIO_TYPE, aspectRatioType.name());
        outState.putString(KEY_EFF_ASPECT_RATIO_TYPE, effAspectRatioType.name());
        outState.putInt(KEY_CAMERA_ID, cameraId);
    }

    /**
     * A missing ratio key makes valueOf throw, while a missing camera id comes back from the
     * Bundle as 0.
     */
    public void restoreState(Bundle savedState) {
        aspectRatioType = AspectRatioType.valueOf(savedState.getString(KEY_ASPECT_RATIO_TYPE));
        effAspectRatioType = AspectRatioType.valueOf(savedState.getString(KEY_EFF_ASPECT_RATIO_TYPE));
        cameraId = savedState.getInt(KEY_CAMERA_ID);
    }

    /**
     * 카메라 프리퍼런스에 저장
     */
    public abstract void saveAllToPref(int cameraId);
    public abstract void saveRatioToPref();
    public abstract int getCameraId();
    public abstract void loadAllFromPref();
    public abstract void loadRatioFromPref();


    public static class Picture extends TakeModeModel {
        private final CameraStatePreferenceAsyncImpl statePref = CameraStatePreferenceAsyncImpl.instance();

        @Override
        public AspectRatioType getAspectRatioType() {
            // Loads from the picture preference on first use; later calls return the cached value
            // even if the preference changes.
            if (aspectRatioType == null) {
                aspectRatioType = pref.getPictureAspectRatioType();
            }
            return this.aspectRatioType;
        }

        @Override
        public void setAspectRatioType(AspectRatioType value, boolean isChangePreference) {
            this.aspectRatioType = value;
            if (isChangePreference) {
                pref.setPictureAspectRatioType(value);
            }
        }

        @Override
        public void setSectionLayoutIndex(int value) {
            statePref.setSectionLayoutIndex(value);
        }

        @Override
        public int getSectionLayoutIndex() {
            return statePref.getSectionLayoutIndex();
        }

        @Override
        public void saveRatioToPref() {
            pref.setPictureAspectRatioType(aspectRatioType);
        }

        /**
         * Writes the ratio and camera id to the picture preferences and keeps the in-memory id in
         * step.
         */
        @Override
        public void saveAllToPref(int cameraId) {
            pref.setPictureAspectRatioType(aspectRatioType);
            pref.setPictureCameraId(cameraId);
            this.cameraId = cameraId;
        }

        @Override
        public int getCameraId() {
            return cameraId;
        }

        @Override
        public void loadRatioFromPref() {
            aspectRatioType = pref.getPictureAspectRatioType();
        }

        @Override
        public void loadAllFromPref() {
            aspectRatioType = pref.getPictureAspectRatioType();
            // Replaces both in-memory values with the stored picture entries, discarding any
            // unsaved ratio.
            cameraId = pref.getPictureCameraId();
        }

    }

    public static class Video extends TakeModeModel {
        @Override
        public AspectRatioType getAspectRatioType() {
            if (aspectRatioType == null) {
                aspectRatioType = pref.getVideoAspectRatioType();
            }

            return this.aspectRatioType;
        }

        @Override
        public void setAspectRatioType(AspectRatioType value, boolean isChangePreference) {
            this.aspectRatioType = value;
            if (isChangePreference) {
                pref.setVideoAspectRatioType(value);
            }
        }

        /**
         * Video has no section layout, so the value is dropped and the getter reports -1.
         */
        @Override
        public void setSectionLayoutIndex(int value) {
        }

        @Override
        public int getSectionLayoutIndex() {
            return -1;
        }

        @Override
        public void saveRatioToPref() {
            pref.setVideoAspectRatioType(aspectRatioType);
        }

        @Override
        public void saveAllToPref(int cameraId) {
            pref.setVideoAspectRatioType(aspectRatioType);

            pref.setVideoCameraId(cameraId);
            this.cameraId = cameraId;
        }

        @Override
        public int getCameraId() {
            return cameraId;
        }

        @Override
        public void loadRatioFromPref() {
            aspectRatioType = pref.getVideoAspectRatioType();
        }

        @Override
        public void loadAllFromPref() {
            aspectRatioType = pref.getVideoAspectRatioType();
            cameraId = pref.getVideoCameraId();
        }
    }
}
