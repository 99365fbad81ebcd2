/*
 * Provides a process-wide cached view of the camera settings, layered over a CameraPreferenceImpl
 * that owns the stored file. Each getter loads its field from the store on the first call, when
 * the field is still null, and returns the cached value after that. Most setters queue the write
 * on HandyExecutor, update the field at once so later reads see the new value before the write
 * finishes, and then post a menu type on the shared Otto bus so listeners can redraw. setContext
 * must run before the first instance() call, because the wrapped store is built from the static
 * context when the singleton is created.
 */
package jp.quatenex.linecamera.android.common.preference;

import android.content.Context;
import android.net.Uri;

import com.squareup.otto.Bus;

import jp.quatenex.common.android.utils.helper.HandyExecutor;
import jp.quatenex.linecamera.android.common.receiver.SettingsChangedReceiver;
import jp.quatenex.linecamera.android.common.util.BusHolder;
import jp.quatenex.linecamera.android.shooting.controller.TopMenuType;
import jp.quatenex.linecamera.android.shooting.controller.TopSettingsPopup;
import jp.quatenex.linecamera.android.shooting.model.AspectRatioType;
import jp.quatenex.linecamera.android.shooting.model.CameraModel;
import jp.quatenex.linecamera.android.shooting.model.FlashType;
import jp.quatenex.linecamera.android.shooting.model.TouchShotType;

public class CameraPreferenceAsyncImpl implements CameraPreference, Refreshable {
    /**
     * Each boxed field is null until its getter first loads it or a setter assigns it.
     */
    Integer pictureCameraId;
    Integer videoCameraId;
    Boolean selfFlipOn;
    Boolean focusSoundOn;
    private Boolean directEditOn;
    Boolean gridOn;
    Boolean levelOn;

    Boolean pictureFacingFront;
    Boolean videoFacingFront;
    AspectRatioType pictureAspectRatioType;
    AspectRatioType videoAspectRatioType;
    Boolean isMuteOn;
    Boolean isPreviewCaptureOn;
    FlashType flashType;
    Uri uri;
    Boolean zoomOn;
    Boolean exposureOn;

    /**
     * Shared Otto bus. Setters post a TopSettingsPopup.MenuType or TopMenuType value naming the
     * setting that changed.
     */
    static Bus bus = BusHolder.gBus;
    /**
     * This initializer runs when the singleton is constructed and reads the static context at that
     * moment, so whatever context holds then is the one the store keeps.
     */
    public CameraPreferenceImpl impl = new CameraPreferenceImpl(context);


    TouchShotType touchShotType;

    /**
     * Set through setContext and used both to build the store and to send settings-changed
     * broadcasts.
     */
    static Context context;
    static CameraPreferenceAsyncImpl instance;

    private CameraPreferenceAsyncImpl(){
    }

    /**
     * Creates the singleton on the first call and returns that same object on every later call.
     */
    public static CameraPreferenceAsyncImpl instance() {
        if (instance == null) {
            instance = new CameraPreferenceAsyncImpl();
        }
        return instance;
    }

    public static void setContext(Context context) {
        CameraPreferenceAsyncImpl.context = context;
    }

    @Override
    public void setFlashType(final FlashType flashType) {
        // The persistent write is queued first, but the cache update and bus post below run on the
        // caller's thread, so a getFlashType right after this call already returns the new value.
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setFlashType(flashType);
            }
        });
        this.flashType = flashType;
        bus.post(TopSettingsPopup.MenuType.FLASH);
    }

    @Override
    public FlashType getFlashType() {
        // Lazy load: the store is read only while the cache is null. After that, changes made in
        // the file by other code are not seen until refresh() reloads this field.
        if (flashType == null) {
            flashType = impl.getFlashType();
        }
        return flashType;
    }

    @Override
    public AspectRatioType getPictureAspectRatioType() {
        if (pictureAspectRatioType == null) {
            pictureAspectRatioType = impl.getPictureAspectRatioType();
        }
        return pictureAspectRatioType;
    }

    @Override
    public void setPictureAspectRatioType(final AspectRatioType aspectRatioType) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setPictureAspectRatioType(aspectRatioType);
            }
        });
        pictureAspectRatioType = aspectRatioType;
        // The picture and video ratio setters both post the same RATIO value, so a listener cannot
        // tell which one changed from the event alone.
        bus.post(TopMenuType.RATIO);
    }

    @Override
    public AspectRatioType getVideoAspectRatioType() {
        if (videoAspectRatioType == null) {
            videoAspectRatioType = impl.getVideoAspectRatioType();
        }
        return videoAspectRatioType;
    }

    @Override
    public void setVideoAspectRatioType(final AspectRatioType aspectRatioType) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setVideoAspectRatioType(aspectRatioType);
            }
        });
        videoAspectRatioType = aspectRatioType;
        bus.post(TopMenuType.RATIO);
    }

    @Override
    public Integer getPictureCameraId() {
        if (pictureCameraId == null) {
            pictureCameraId = impl.getPictureCameraId();
        }
        return pictureCameraId;
    }

    @Override
    public void setPictureCameraId(final Integer pictureCameraId) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setPictureCameraId(pictureCameraId);
            }
        });
        // Camera id changes are cached and persisted but post nothing on the bus.
        this.pictureCameraId = pictureCameraId;
    }

    @Override
    public Integer getVideoCameraId() {
        if (videoCameraId == null) {
            videoCameraId = impl.getVideoCameraId();
        }
        return videoCameraId;
    }

    @Override
    public void setVideoCameraId(final Integer videoCameraId) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setVideoCameraId(videoCameraId);
            }
        });
        this.videoCameraId = videoCameraId;
    }

    @Override
    public boolean isMirrorMode() {
        // Auto-unboxing on return works because this branch fills the field first.
        if (selfFlipOn == null) {
            selfFlipOn = impl.isMirrorMode();

        }
        return selfFlipOn;
    }

    @Override
    public void setMirrorMode(final boolean selfFlipFlag) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setMirrorMode(selfFlipFlag);
                // The broadcast runs in the same background task after the write, so it follows
                // the persisted change rather than the in-memory one.
                sendBroadcast();
            }
        });
        this.selfFlipOn = selfFlipFlag;
        bus.post(TopSettingsPopup.MenuType.MIRROR);
    }

    @Override
    public boolean isDirectEdit() {
        if (directEditOn == null) {
            directEditOn = impl.isDirectEdit();
        }
        return directEditOn;
    }

    @Override
    public void setDirectEdit(final boolean directEditOn) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setDirectEdit(directEditOn);
            }
        });
        this.directEditOn = directEditOn;
        bus.post(TopSettingsPopup.MenuType.DIRECT_EDIT);
    }

    @Override
    public boolean getFocusSoundOn() {
        if (focusSoundOn == null) {
            focusSoundOn = impl.getFocusSoundOn();
        }
        return focusSoundOn;
    }

    @Override
    public void setFocusSoundOn(final boolean focusSoundOn) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setFocusSoundOn(focusSoundOn);
                // Focus sound posts no bus event; the settings-changed broadcast after the write
                // is its only notification.
                sendBroadcast();
            }
        });
        this.focusSoundOn = focusSoundOn;
    }

    @Override
    public void refresh() {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                selfFlipOn = impl.isMirrorMode();
                focusSoundOn = impl.getFocusSoundOn();
                touchShotType = impl.getTouchShotType();
                gridOn = impl.isGridOn();
                levelOn = impl.isLevelOn();
                zoomOn = impl.isZoomOn();
                exposureOn = impl.isExposureOn();
                focusSoundOn = impl.getFocusSoundOn();
                pictureAspectRatioType = impl.getPictureAspectRatioType();
                videoAspectRatioType = impl.getVideoAspectRatioType();
                isMuteOn = impl.isMuteOn();
            }
        });
    }

    @Override
    public void sendBroadcast() {
        // Sends the CAMERA_PREFERENCE settings-changed broadcast using the static context.
        SettingsChangedReceiver.sendBroadcast(context,SettingsChangedReceiver.SettingsType.CAMERA_PREFERENCE);
    }

    @Override
    public TouchShotType getTouchShotType() {
        if (touchShotType == null) {
            touchShotType = impl.getTouchShotType();
        }
        return touchShotType;
    }

    @Override
    public void setTouchShotType(final TouchShotType touchShotType) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setTouchShotType(touchShotType);
            }
        });
        this.touchShotType = touchShotType;
        bus.post(TopSettingsPopup.MenuType.TOUCH_SHOT);
    }

    @Override
    public boolean isGridOn() {
        if (gridOn == null) {
            gridOn = impl.isGridOn();
        }
        return gridOn;
    }

    @Override
    public void setGridOn(final boolean gridModeFlag) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setGridOn(gridModeFlag);
            }
        });
        this.gridOn = gridModeFlag;
        bus.post(TopSettingsPopup.MenuType.GRID);
    }

    @Override
    public boolean isLevelOn() {
        if (levelOn == null) {
            levelOn = impl.isLevelOn();
        }
        return levelOn;
    }

    @Override
    public void setLevelOn(final boolean levelOn) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setLevelOn(levelOn);
            }
        });
        this.levelOn = levelOn;
        bus.post(TopSettingsPopup.MenuType.LEVEL);
    }

    @Override
    public void setMuteOn(final boolean muteOn) {
        // The setter acts only when the value actually changes, and the comparison may itself load
        // the current value from the store. Example: cached mute is false and setMuteOn(true) is
        // called. The write is queued, the cache becomes true, MUTE is posted, and
        // setFlashType(OFF) persists OFF and posts FLASH. A second setMuteOn(true) does nothing.
        if (isMuteOn() != muteOn) {
            HandyExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    impl.setMuteOn(muteOn);
                }
            });
            this.isMuteOn = muteOn;
            bus.post(TopSettingsPopup.MenuType.MUTE);
            setFlashType(FlashType.OFF);
        }
    }

    @Override
    public boolean isMuteOn() {
        if (isMuteOn == null) {
            isMuteOn = impl.isMuteOn();
        }
        return isMuteOn;
    }

    @Override
    public void setPreviewCaptureOn(final boolean previewCaptureOn) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setPreviewCaptureOn(previewCaptureOn);
            }
        });
        this.isPreviewCaptureOn = previewCaptureOn;
    }

    @Override
    public boolean isPreviewCaptureOn() {
        if (isPreviewCaptureOn == null) {
            isPreviewCaptureOn = impl.isPreviewCaptureOn();
        }
        return isPreviewCaptureOn;
    }

    public boolean isEffectivePreviewCaptureOn(CameraModel cm) {
        // Returns false whenever the camera model can disable the shutter sound. Otherwise it
        // returns the stored preview-capture flag only while mute is on. Example:
        // canDisableShutterSound false, mute on, flag on gives true; the same with mute off gives
        // false.
        return cm.canDisableShutterSound() ? false : isMuteOn() ? isPreviewCaptureOn() : false;
    }

    @Override
    public void setSavedImageUri(final Uri uri) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setSavedImageUri(uri);
            }
        });
        // Assigning null here clears the cache, so the next getSavedImageUri goes back to the
        // store.
        this.uri = uri;
    }

    @Override
    public Uri getSavedImageUri() {
        if (uri == null) {
            uri = impl.getSavedImageUri();
        }
        return uri;
    }

    @Override
    public boolean isZoomOn() {
        if (zoomOn == null) {
            zoomOn = impl.isZoomOn();
        }
        return zoomOn;
    }

    @Override
    public void setZoomOn(boolean zoomOn) {
        // Unlike the other setters, zoom and exposure write to the store synchronously on the
        // caller's thread and post nothing on the bus.
        this.zoomOn = zoomOn;
        impl.setZoomOn(zoomOn);
    }

    @Override
    public boolean isExposureOn() {
        if (exposureOn == null ) {
            exposureOn = impl.isExposureOn();
        }
        return exposureOn;
    }

    @Override
    public void setExposureOn(boolean exposureOn) {
        this.exposureOn = exposureOn;
        impl.setExposureOn(exposureOn);
    }
}
