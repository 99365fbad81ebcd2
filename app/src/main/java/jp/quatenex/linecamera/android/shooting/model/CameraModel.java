/*
 * Owns one Android Camera, held in a static field, and drives its whole life: opening it with
 * picture and preview sizes, frame rate, zoom and exposure taken from stored state; running
 * preview, focus and parameter changes; taking stills; and releasing it. Status lives in a static
 * BehaviorSubject that Rx streams and the event bus turn into ready-to-preview, ready-to-shot and
 * saving events. setTakeCtrl() and setCameraRenderCtrl() must come before open(), which then
 * blocks until setSurfaceReady(true) and, while starting preview, until updateLiveStatus() has
 * counted enough frames. Focus, cancel, parameter and focus-timeout requests are queued to a
 * CameraHandler on its own thread and run under the static sync lock, which open, preview, release
 * and capture also hold.
 */
package jp.quatenex.linecamera.android.shooting.model;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.linecorp.b612.android.utils.DeviceLevel;
import com.nhn.android.common.image.filter.CameraRenderCtrl;
import com.nhn.android.common.image.filter.LiveFilterViewModel;
import com.nhncorp.nelo2.android.NeloLog;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.utils.exception.CancelledException;
import jp.quatenex.linecamera.android.activity.param.CameraParam;
import jp.quatenex.linecamera.android.common.helper.CameraDisplayOrientationHelper;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.preference.AppPreference;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.CameraStatePreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.util.BusHolder;
import jp.quatenex.linecamera.android.common.util.MainHandler;
import jp.quatenex.linecamera.android.edit.filter.FilterModel;
import jp.quatenex.linecamera.android.shooting.controller.CameraPictureCallback;
import jp.quatenex.linecamera.android.shooting.controller.CaptureRectStatus;
import jp.quatenex.linecamera.android.shooting.controller.FaceDetectorHolder;
import jp.quatenex.linecamera.android.shooting.controller.LayoutComposer;
import jp.quatenex.linecamera.android.shooting.controller.SaveRequest;
import jp.quatenex.linecamera.android.shooting.controller.TakeCtrl;
import jp.quatenex.linecamera.android.shooting.controller.TopSettingsPopup;
import jp.quatenex.linecamera.android.shooting.controller.ViewModel;
import jp.quatenex.linecamera.android.shooting.exception.CameraException;
import jp.quatenex.linecamera.android.shooting.helper.DeviceDependentHelper;
import jp.quatenex.linecamera.android.shooting.live.controller.LiveFilterPersistency;
import jp.quatenex.linecamera.android.shooting.live.controller.LiveFx2Param;
import jp.quatenex.linecamera.android.shooting.model.attribute.ZoomParamChangable;
import jp.quatenex.linecamera.android.shooting.record.model.Const;
import jp.quatenex.linecamera.android.shooting.strategy.CameraSDKDependentStrategy;
import jp.quatenex.linecamera.android.shooting.strategy.CameraSDKStrategyFactory;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func5;
import rx.subjects.BehaviorSubject;

public class CameraModel implements CameraModelIntf, ZoomParamChangable {
    private static final LogObject LOG = new LogObject("CameraCtrl");

    /**
     * Life cycle of the camera as this class moves it: open() goes NOT_OPENED, OPENNING,
     * OPENED_BUT_PREVIEW_NOT_READY, then startPreview() reaches PREVIEW_READY. takePicture() sets
     * TAKING, stopPreview() passes through STOPING_PREVIEW back to OPENED_BUT_PREVIEW_NOT_READY,
     * and releaseInternal() goes CLOSING then NOT_OPENED. The four states built with true report
     * isOpened().
     */
    public enum CameraStatus {
        NOT_OPENED,
        OPENNING,
        OPENED_BUT_PREVIEW_NOT_READY(true),
        TAKING(true),
        OPENED_BUT_PREVIEW_NEED_TO_RESTART(true),
        PREVIEW_READY(true),
        STOPING_PREVIEW,
        CLOSING;

        private boolean opened = false;

        CameraStatus() {}
        CameraStatus(boolean opened) {
            this.opened = opened;
        }

        /**
         * Only PREVIEW_READY counts; CameraModel.isReadyToPreview() also requires the surface
         * flag.
         */
        public boolean isReadyToPreview() {
            return this.equals(CameraStatus.PREVIEW_READY);
        }

        public boolean isOpened() {
            return opened;
        }

        /**
         * startPreview() can move OPENED_BUT_PREVIEW_NEED_TO_RESTART on without a stop on newer
         * APIs, so that state is stoppable too.
         */
        public boolean ableToStopPreview() {
            return isReadyToPreview() || this.equals(OPENED_BUT_PREVIEW_NEED_TO_RESTART);
        }

        /**
         * TAKING is the only state that blocks queued handler work, startPreview() and any
         * parameter change made through the handler.
         */
        public boolean isSafeToChange() {
            return !this.equals(TAKING);
        }
    }
    
    /**
     * Focus progress kept in focusStatus; setFocusStatus() ties FOCUSING and MOVING to a focus
     * timeout and NOT_FOCUSED and FOCUSED to the focused flag.
     */
    public enum FocusStatus {
        NOT_FOCUSED,
        CF_IN_PROGRESS,
        FOCUS_CANCELED,
        FOCUSING,
        MOVING,
        FOCUSED;
        
        /**
         * In these two states no auto focus is running, so cancelAutoFocusSafely() skips the
         * cancel call.
         */
        public boolean unableToCancelAutoFocus() {
            return this.equals(NOT_FOCUSED) || this.equals(CF_IN_PROGRESS);
        }
        /**
         * FOCUSING (touch focus) and MOVING (continuous focus reported moving) both arm the
         * FOCUS_TIMEOUT message.
         */
        public boolean focusing() {
            return this.equals(FOCUSING) || this.equals(MOVING);
        }
    }
    
    /**
     * Milliseconds after entering FOCUSING or MOVING before handleFocusTimeOut() reports a failed
     * focus.
     */
    static final int FOCUS_TIMEOUT = 5000;
    /**
     * Maximum images that may be saving at once before isReadyToShot() turns false; the
     * preview-capture and collage limits are chosen in getMaxSavingImage().
     */
    static final int MAX_SAVING_IMAGE = 2;
    static final int MAX_SAVING_IMAGE_ON_PREVIEW = 5;
    /**
     * Static, so every CameraModel shares one Camera handle; it is non-null only between
     * openSafely() and the finally block of releaseInternal().
     */
    public static volatile Camera camera;
    /**
     * Shared status subject, also static; gStatus drops repeats so each subscriber sees only real
     * transitions.
     */
    static BehaviorSubject<CameraStatus> gCameraStatus = BehaviorSubject.create(CameraStatus.NOT_OPENED);
    static Observable<CameraStatus> gStatus = gCameraStatus.distinctUntilChanged();

    /**
     * True exactly while the status is PREVIEW_READY, emitted only on change; feeds the
     * READY_TO_PREVIEW bus event and the ready-to-shot stream.
     */
    static Observable<Boolean> readyToPreview = gStatus.map(new Func1<CameraStatus, Boolean>() {
        @Override
        public Boolean call(CameraStatus cameraStatus) {
            return cameraStatus.isReadyToPreview();
        }
    }).distinctUntilChanged();

    /**
     * Lock guarding camera, its status and parameter commits; it is also handed to the SDK
     * strategy so zoom, flash and exposure calls there can share it.
     */
    static final Object sync = new Object();
    /**
     * Passed to RatioScreenUtil as the target width when choosing among supported preview sizes.
     */
    private final static int TARGET_PREVIEW_WIDTH = 1440;
    private final CameraPreferenceAsyncImpl pref = CameraPreferenceAsyncImpl.instance();
    private CameraStatePreferenceAsyncImpl statePref = CameraStatePreferenceAsyncImpl.instance();
    private TakeCtrl tc;
    private LayoutComposer composer;
    CameraSDKDependentStrategy sdkStrategy;
    private boolean focusAreaSupported = false;
    private boolean hasCameraPermission;
    private boolean continousPictureFocusSupported = false;
    private boolean continousVideoFocusSupported = false;
    private volatile boolean destroyed;
    private OnCameraStateChangedListener onStateChangedListener;
    /**
     * Starts true and is replaced by updateCapabilities() on each open from the camera's face
     * limit and the detector holder's enabled state.
     */
    public BehaviorSubject<Boolean> faceDetectionSupported = BehaviorSubject.create(true);
    /**
     * These five subjects are combined in initRx(); any change re-evaluates isReadyToShot() and
     * posts an event when the result flips.
     */
    private BehaviorSubject<Boolean> takePictureReserved = BehaviorSubject.create(false);
    private BehaviorSubject<Integer> savingImageCount = BehaviorSubject.create(0);
    private BehaviorSubject<Boolean> isCameraOpened = BehaviorSubject.create(false);
    private BehaviorSubject<Boolean> fullScreenTransition = BehaviorSubject.create(false);
    /**
     * Live effect parameters loaded once from state preferences; isContinuousFocusSupported()
     * reads its blur type.
     */
    public LiveFx2Param fx2Param = CameraStatePreferenceAsyncImpl.instance().getLiveFx2Param();
    /**
     * Chosen picture size and its sample data, rebuilt by updatePictureSizeWithSample(Parameters)
     * on open and on size-related bus events.
     */
    private PictureSizeWithSample sizeWithSample;
    private CameraRenderCtrl renderCtrl;
    private List<Subscription> subscriptions = new LinkedList<Subscription>();
    private final Bus bus;
    private boolean testMode;
    private float frameRate;
    /**
     * The working Parameters object: filled on open, edited in place by zoom, exposure and focus
     * code, and committed later; getParameters() throws while it is still null.
     */
    private volatile Camera.Parameters cachedParams;
    /**
     * Single slot written by setParameters() and read by setParameterSafely() on the camera
     * thread, so when several sets are queued only the last object is committed.
     */
    private Camera.Parameters paramsForSet;

    /**
     * Background thread whose looper backs handler; started in the constructor and quit from
     * onDestroy().
     */
    private HandlerThread handlerThread = new HandlerThread("CameraThread");
    public CameraHandler handler;
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * One callback buffer handed to the camera for preview frames, sized by allocateBuffer().
     */
    private byte[] previewBuffer;
    private boolean isShowPermissionDialog;
    private FocusStatus focusStatus = FocusStatus.NOT_FOCUSED;

    private boolean captureInProgress;
    private List<Integer> zoomRatios = new ArrayList<Integer>();
    private boolean autoFocusMoveCallbackEnabled = false;
    /**
     * Typed as Object and cast only behind the API 16 check in setAutoFocusMoveCallback(); created
     * once and reused.
     */
    private Object autoFocusMoveCallback;
    private boolean touching;

    private Orientation orientation = Orientation.PORTRAIT_0;
    private final Activity owner;
    private CameraParam cameraParam;
    private boolean hasFull;
    /**
     * Default until buildParams() picks a supported preview size on open.
     */
    private PictureSize previewSize = new PictureSize(1280, 960);
    /**
     * Last flash mode committed; setParameterSafely() compares against it to detect torch
     * transitions, and releaseInternal() resets it to off.
     */
    private volatile String lastFlashMode = "off";

    public CameraModel(Activity owner, CameraParam cameraParam, Bus eventBus) {
        this.owner = owner;
        this.cameraParam = cameraParam;
        sdkStrategy = CameraSDKStrategyFactory.getCameraSDKStrategy(this, sync);
        handlerThread.start();
        handler = new CameraHandler(handlerThread.getLooper());
        bus = eventBus;
        bus.register(this);
        BusHolder.gBus.register(this);
        initRx();
    }

    /**
     * Required before open(): opening, preview, focus and capture code dereference tc and its view
     * model, mode and face detection members without null checks.
     */
    public void setTakeCtrl(TakeCtrl tc) {
        this.tc = tc;
        this.composer = tc.composer;
    }
    public LayoutComposer getLayoutComposer() {
        return composer;
    }

    /**
     * Builds a multi-line text of live state for debugging. Frame rate shows NA until
     * updateLiveStatus() has measured it, and the focus area column shows "area" only when areas
     * are supported and set in cachedParams. Video recording lines follow. It dereferences tc,
     * cachedParams for areas and other state, so it expects an opened camera with TakeCtrl set.
     */
    public String getDebugString() {
        String frameRateStr = "NA";
        if (frameRate > 0) {
            frameRateStr = String.format("%.0f", frameRate);
        }
        String focusAreaStr = "NA";
        if (focusAreaSupported) {
            try {
                if (cachedParams.getFocusAreas() != null) {
                    focusAreaStr = "area";
                }
            }
            catch (Exception e) {LOG.warn(e);}
        }
        FilterModel liveFilter = statePref.getLiveFilterType();
        int filterIndex = liveFilter.ordinal();
        DeviceLevel level = AppPreferenceAsyncImpl.instance().getDeviceLevel();

        String debugString = String.format(""
                + "Device Level : %s\n"
                + "Filter Index: %d\n"
                + "Filter Weight: %.2f\n"
                + "Filter %%: %.2f%%\n"
                + "Filter Random : %d\n"
                + "Status : %s\n"
                + "Preview Size : %s (%s)\n"
                + "Picture Size : %s (%s)\n"
                + "16:9 Preview Supported: %s\n"
                + "Frame Rate : %s(%d~%d)\n"
                + "Focus Mode : %s(%s)\n"
                + "Focus Status : %s\n"
                + "Focused : %s\n"
                + "Fx2 Status : %s\n"
                + "Camera rotation: %s, %d, %d\n"
                + "Face Detection Support : %s\n"
                + "canDisableShutterSound : %s\n"
                + "Menu Layout Type : %s\n",
                level,
                filterIndex,
                liveFilter.getDefaultRandomWeight(),
                statePref.getFilterRandomModel().getFilterWeight(filterIndex),
                liveFilter.getCurRandomParam(),
                getCameraStatus(),
                previewSize, previewSize.getDebugRatio(),
                sizeWithSample, sizeWithSample == null ? "" : sizeWithSample.getDebugRatio(),
                String.valueOf(hasFull),
                frameRateStr, minFrameRate, maxFrameRate,
                cachedParams == null ? null : cachedParams.getFocusMode(), focusAreaStr, getFocusStatus(),
                focused(),
                fx2Param.toString(),
                isFacingFront, compensatedCameraRotation, tc.vm.orientation.degree,
                faceDetectionSupported.getValue(),
                canDisableShutterSound,
                tc.composer.menuLayoutType);
        debugString += "Video Status: " + tc.videoModel.getRecordStatus();
        if (tc.videoModel.isRecordStarted()) {
            if (tc.videoModel.getVideoSize() != null) {
                debugString += "\nRecording Size: " + tc.videoModel.getVideoSize().width + ", " + tc.videoModel.getVideoSize().height;
            }
            debugString += "\nTime : " + tc.videoModel.getVideoTime();
            debugString += "\nClip Count : " + tc.videoModel.getClipList().size();
        }
        return debugString;
    }

    /**
     * Zeroes frame counting and swaps in a fresh live-ready latch, so the next startPreview()
     * waits for new frames.
     */
    public void resetLiveStatus() {
        frameRate = 0;
        frameCountTotal = 0;
        setLiveReady(false);
    }
    /**
     * Number of frames per frame-rate sample in debug builds.
     */
    static final int frameCheckCount = 15;

    /**
     * Called once per rendered live frame. When the count reaches liveFilterReadyCount (1
     * normally, 3 after a camera switch) the live-ready latch is released. In debug builds every
     * 15 frames yield a rate: 15 frames 500 ms apart give 15000 / 500 = 30 fps; the first sample
     * only records the time, and the counter restarts at 0.
     */
    public void updateLiveStatus() {
        ++frameCountTotal;
        if (frameCountTotal == liveFilterReadyCount) {
            setLiveReady(true);
        }
        if (AppConfig.isDebug() && frameCountTotal == frameCheckCount) {
            long currentTime = System.currentTimeMillis();
            if (prevTime != 0) {
                frameRate = (frameCheckCount * 1000L) / (currentTime - prevTime);
            }
            prevTime = currentTime;
            frameCountTotal = 0;
        }
    }

    public PictureSizeWithSample getCurrentPictureSizeWithSample() {
        return sizeWithSample;
    }

    boolean focused = false;
    /**
     * Test mode always reports focused, so capture code need not wait for a focus result.
     */
    public boolean focused() {
        return isTestMode() ? true : focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }


    /**
     * Posts ACTION_IN_PROGRESS only when the flag actually flips, so repeated sets with the same
     * value send nothing.
     */
    public void setCaptureInProgress(boolean captureInProgress) {
        if (this.captureInProgress != captureInProgress) {
            this.captureInProgress = captureInProgress;
            getBus().post(ActionInProgressStatus.ACTION_IN_PROGRESS);
        }
    }

    public boolean isCaptureInProgress() {
        return captureInProgress;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public boolean canDisableShutterSound() {
        return canDisableShutterSound;
    }
    
    /**
     * For 1:1 ratios this always answers true. For other ratios the surface counts as cropped when
     * its global rect is not wholly inside the display rect, e.g. a 1080x2160 surface on a
     * 1080x1920 display.
     */
    public boolean isSurfaceCropped() {
        if (!tc.tm.getEffAspectRatioType().isOneToOne()) {
            Point point = new Point();
            owner.getWindowManager().getDefaultDisplay().getSize(point);
            Rect displayRect = new Rect(0, 0, point.x, point.y);
            return !displayRect.contains(tc.composer.getGlobalSurfaceRect());
        }
        return true;
    }

    /**
     * Wires the status subjects to effects; each Subscription is kept so onDestroy() can
     * unsubscribe them all.
     */
    private void initRx() {
        // Each change of the opened flag, in either direction, resets the face detection
        // controller.
        subscriptions.add(isCameraOpened.distinctUntilChanged().subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean aBoolean) {
                if (tc != null) {
                    tc.faceDetection.ctrl.reset();
                }
            }
        }));

        // Logs every distinct status change with the thread it happened on; oldStatus lives in
        // this subscriber, so the first log shows null as the previous status.
        subscriptions.add(gStatus.subscribe(new Action1<CameraStatus>() {
            CameraStatus oldStatus;
            @Override
            public void call(CameraStatus cameraStatus) {
                if (CameraStatus.OPENED_BUT_PREVIEW_NOT_READY.equals(oldStatus) && cameraStatus.isReadyToPreview()) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (tc == null) {
                                return;
                            }
                        }
                    });
                }
                LOG.info(String.format("* setCameraState (%s -> %s) at thread (%s)", oldStatus, cameraStatus, Thread.currentThread().getName()));
                oldStatus = cameraStatus;
            }
        }));

        subscriptions.add(readyToPreview.subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean aBoolean) {
                getBus().post(ReadyToPreviewStatus.READY_TO_PREVIEW);
            }
        }));

        // The five input values are ignored; isReadyToShot() re-reads current state, and
        // distinctUntilChanged() means READY_TO_SHOT is posted only when the combined answer
        // changes.
        subscriptions.add(Observable.combineLatest(readyToPreview, takePictureReserved, savingImageCount, isCameraOpened, fullScreenTransition, new Func5<Boolean, Boolean, Integer, Boolean, Boolean, Boolean>() {
            @Override
            public Boolean call(Boolean b1, Boolean b2, Integer integer, Boolean b3, Boolean b4) {
                return isReadyToShot();
            }
        }).distinctUntilChanged().subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean aBoolean) {
                getBus().post(ReadyToShotStatus.READY_TO_SHOT);
            }
        }));

        // COUNT is posted for every new count, while SAVING is posted only when the count crosses
        // between zero and positive.
        subscriptions.add(savingImageCount.map(new Func1<Integer, Boolean>() {
            @Override
            public Boolean call(Integer integer) {
                getBus().post(SavingCount.COUNT);
                return isSavingInProgress();
            }
        }).distinctUntilChanged().subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean savingImageCount) {
                getBus().post(SavingStatus.SAVING);
            }
        }));
    }

    /**
     * Reads the static subject, so every instance sees the same status.
     */
    public CameraStatus getCameraStatus() {
        return gCameraStatus.getValue();
    }

    public void setCameraStatus(CameraStatus cameraStatus) {
        gCameraStatus.onNext(cameraStatus);
    }


    /**
     * Releases any camera left open, opens and configures the new one, stores the mode settings
     * for its id, then starts preview and waits for the live filter. switching raises the frames
     * needed before live-ready from 1 to 3. If the thread is interrupted midway the method returns
     * without marking the camera opened. The opened flag is set outside the lock.
     */
    public void open(SurfaceHolder holder, int cameraId, boolean switching) throws IOException {
        synchronized (sync) {
            if (camera != null) {
                LOG.warn("camera is already opened");
                release();
            }

            openThreadSafely(holder, cameraId);

            setFocusStatus(FocusStatus.NOT_FOCUSED);
            tc.tm.curMode.saveAllToPref(getCurCameraId());
            if (Thread.currentThread().isInterrupted()) {
                LOG.warn("=== open interrupted");
                return;
            }
            liveFilterReadyCount = switching ? SWITCHING_READY : NORMAL_READY;
            startPreview(true);
            if (Thread.currentThread().isInterrupted()) {
                LOG.warn("=== startPreview interrupted");
                return;
            }
        }
        setCameraOpened(true);
    }

    public int getDisplayOrientation() {
        return CameraDisplayOrientationHelper.getDisplayOrientation(owner, getCurCameraId(), camera);
    }

    /**
     * A rotation of 0 needs no call, so the camera's orientation is set only for other values.
     */
    private void updateDisplayOrientation() {
        int displayOrientation = getDisplayOrientation();
        if (displayOrientation != 0) {
            camera.setDisplayOrientation(displayOrientation);
        }
    }

    /**
     * Does nothing when a camera is already held. Steps run in order: open the device, read facing
     * and rotation, build parameters and cache them, apply them, then re-cache what the camera
     * reports back, so later reads see the values the camera accepted. Only then are the preview
     * buffer and display orientation set up, the method waits for the surface and opens the render
     * controller, and the status moves to OPENED_BUT_PREVIEW_NOT_READY.
     */
    private void openThreadSafely(SurfaceHolder holder, int cameraId) throws IOException {
        synchronized (sync) {
            if(camera == null) {
                HandyProfiler profiler = new HandyProfiler(LOG);
                try {
                    curCameraId = openSafely(cameraId);
                    updateCamaraInfo();
                    Camera.Parameters params = buildParams();
                    // The first pass also writes the stored zoom and exposure into params through
                    // getCachedParams(), so they reach the camera in the following setParameters
                    // call.
                    updateCameraParams(params);
                    camera.setParameters(params);
                    updateCameraParams(camera.getParameters());

                    allocateBuffer();
                    updateDisplayOrientation();

                    LiveFilterPersistency.INSTANCE.load();
                    waitUntilSurfaceReady();
                    renderCtrl.open(new LiveFilterViewModel.OpenParam(camera, isFacingFront, previewSize, holder));
                    updateNumberOfCameras();

                    setCameraStatus(CameraStatus.OPENED_BUT_PREVIEW_NOT_READY);

                    tc.stickerPopup.ctrl.applySticker();
                }
                catch (CancelledException e) {
                    releaseInternal();
                    throw e;
                }
                catch (Exception e) {
                    releaseInternal();
                    setCameraStatus(CameraStatus.NOT_OPENED);
                    LOG.warn(e);
                    throw new IOException(e);
                }
                finally {
                    if (AppConfig.isDebug()) {
                        profiler.tockWithInfo("=== openThreadSafely " + cameraId);
                    }
                }
            }
        }
    }

    /**
     * Sizes one buffer for a frame whose rows are padded to 16-byte strides: a full-size Y plane
     * plus two quarter-size chroma planes. For 1280x960: yStride 1280, uvStride ceil(640/16)*16 =
     * 640, ySize 1228800, uvSize 640*960/2 = 307200, total 1228800 + 2*307200 = 1843200 bytes. It
     * must run after previewSize is chosen in buildParams().
     */
    private void allocateBuffer() {
        int yStride   = (int) Math.ceil(previewSize.width / 16.0) * 16;
        int uvStride  = (int) Math.ceil( (yStride / 2) / 16.0) * 16;
        int ySize     = yStride * previewSize.height;
        int uvSize    = uvStride * previewSize.height / 2;
        previewBuffer = new byte[ySize + uvSize * 2];
        camera.addCallbackBuffer(previewBuffer);
    }

    /**
     * Reserving a shot blocks isReadyToShot() until it is cleared; releaseInternal() clears it.
     */
    public void setTakePictureReserved(boolean reserveTakePicture) {
        LOG.debug("reserveTakePicture " + reserveTakePicture);
        takePictureReserved.onNext(reserveTakePicture);
    }

    public boolean isTakePictureReserved() {
        return takePictureReserved.getValue();
    }

    /**
     * Loads the camera's zoom ratios, which are percentages with index 0 at 100; a null list
     * becomes empty so getZoomRatio() can test its size.
     */
    private void initZoomRatios() {
        if (isZoomSupported()) {
            zoomRatios = getCachedParams().getZoomRatios();
            LOG.debug("zoomRatios : " + zoomRatios);
            if (zoomRatios == null) {
                zoomRatios = new ArrayList<Integer>();
            }
        }
    }

    public PictureSize getPreviewSize() {
        return previewSize;
    }

    /**
     * Sorts the camera's list in place, largest area first.
     */
    private List<Camera.Size> getSortedSupportedPictureSizes(Camera.Parameters p) {
        List<Camera.Size> sizeList = p.getSupportedPictureSizes();
        Collections.sort(sizeList, cameraSizeComparator);
        return sizeList;
    }

    /**
     * Sorts in place, smallest area first; RatioScreenUtil then picks from this order.
     */
    private List<Camera.Size> getSortedSupportedPreviewSizes(Camera.Parameters p) {
        List<Camera.Size> sizeList = p.getSupportedPreviewSizes();
        Collections.sort(sizeList, previewSizeComparator);
        return sizeList;
    }

    /**
     * Reads fresh parameters from the camera and records whether a full-screen picture size
     * exists. It sets JPEG output and the picture size, then picks a preview size. The full-ratio
     * preview is chosen only when the mode's ratio and effective ratio are both full, the chosen
     * picture size is full and the camera has a full resolution. The frame rate range comes last.
     * tc must be set.
     */
    private Camera.Parameters buildParams() {
        Camera.Parameters params = getParams();
        hasFull = RatioScreenUtil.hasFullModeResolution(params.getSupportedPictureSizes());

        params.setPictureFormat(PixelFormat.JPEG);

        updatePictureSizeWithSample(params);

        boolean fullSize = tc.tm.curMode.getAspectRatioType().isFull() && tc.tm.curMode.getEffAspectRatioType().isFull() && sizeWithSample.isFull() && hasFull;

        Camera.Size cameraInputSize = RatioScreenUtil.getLargePreviewSizeFromList(getSortedSupportedPreviewSizes(params), fullSize, TARGET_PREVIEW_WIDTH);
        previewSize = new PictureSize(cameraInputSize);
        params.setPreviewSize(previewSize.width, previewSize.height);
        buildFrameRate(params);
        return params;
    }

    /**
     * Chooses the picture size from sizes sorted largest first, the effective ratio and the
     * capture width, and writes it into p only when it differs from p's current size. The return
     * value tells callers whether a commit is needed; a null current size counts as changed.
     */
    private boolean updatePictureSizeWithSample(Camera.Parameters p) {
        boolean changed = false;
        sizeWithSample = RatioScreenUtil.getPictureSizeWithSample(getSortedSupportedPictureSizes(p), (tc.tm.curMode.getEffAspectRatioType().isFull() && hasFull()),
                tc.sectionGuide.ctrl.getWidthForCapture());

        PictureSize pSize = sizeWithSample.getPictureSize();
        Camera.Size size = p.getPictureSize();

        if (size == null || size.width != pSize.width || size.height != pSize.height) {
            p.setPictureSize(pSize.width, pSize.height);
            changed = true;
        }
        return changed;
    }

    /**
     * The three bus events below all re-check the picture size, since each can change the size the
     * capture needs.
     */
    @Subscribe
    public void onStatus(AppPreference.TextureSizeChanged s) {
        updatePictureSizeWithSample();
    }

    @Subscribe
    public void onStatus(AppPreference.DeviceLevelChanged s) {
        updatePictureSizeWithSample();
    }

    @Subscribe
    public void onStatus(CaptureRectStatus.Rect s) {
        updatePictureSizeWithSample();
    }

    private volatile boolean pictureSizeUpdated = false;
    /**
     * Runs only while the camera is opened and parameters are cached. When the size changed,
     * pictureSizeUpdated is raised until commitParameters() applies it, and takePicture() commits
     * synchronously if the flag is still up. Any failure is logged and dropped.
     */
    public void updatePictureSizeWithSample() {
        try {
            if (isCameraOpened() && cachedParams != null) {
                Camera.Parameters p = cachedParams;
                if (updatePictureSizeWithSample(p)) {
                    pictureSizeUpdated = true;
                    LOG.info("=== onCaptureRect Update ===");
                    setParameters(p);
                }
            }
        } catch (Exception e) {
            LOG.warn(e);
        }
    }

    /**
     * Ids outside 0..1 fall back to 0, so an id of 2 or -1 opens camera 0, and the clamped id is
     * returned and stored as curCameraId. Before API 9 the id is ignored because only the
     * no-argument open exists.
     */
    private int openSafely(int cameraId) {
        setCameraStatus(CameraStatus.OPENNING);

        if (cameraId < 0 || cameraId > 1) {
            LOG.warn("out of range cameraId" + cameraId);
            cameraId = 0;
        }
        if (Build.VERSION.SDK_INT >= 9) {
            camera = Camera.open(cameraId);
        }
        else {
            camera = Camera.open();
        }
        return cameraId;
    }

    /**
     * Caches params first, since the capability updates that follow read getCachedParams(); a
     * failure in any of them is logged and the cache is kept. In debug builds exposure limits are
     * logged and the preview fps range is stored divided by 1000, e.g. 15000..30000 becomes
     * 15..30.
     */
    private void updateCameraParams(Camera.Parameters params) {
        setCachedParams(params);
        try {
            updateZoomSupported();
            updateExposureSupported();
            updateCapabilities();
            sdkStrategy.init(camera);
        }
        catch (Exception e) {
            NeloLog.warn(e, "PARAM_GET_FAILED", "updateCameraParams");
            LOG.warn(e);
        }

        if (AppConfig.isDebug()) {
            String s       = "\nisExposureSupported : " + isExposureSupported;
            String s1      = "\nExposureCompensationStep  : " + cachedParams.getExposureCompensationStep();
            String s2      = "\nExposureCompensation  : " + cachedParams.getExposureCompensation();
            String s3      = "\nMinExposureCompensation  : " + cachedParams.getMinExposureCompensation();
            String s4      = "\nMaxExposureCompensation  : " + cachedParams.getMaxExposureCompensation();
            LOG.debug("exposure => " + s + s1 + s2 + s3 + s4);

            if (Build.VERSION.SDK_INT >= 9) {
                int[] range = new int[2];
                params.getPreviewFpsRange(range);
                minFrameRate = range[0] / 1000;
                maxFrameRate = range[1] / 1000;
                LOG.info("preview getPreviewFpsRange  : " + Arrays.toString(range));
            }
        }
    }

    private void setCachedParams(Camera.Parameters params) {
        cachedParams = params;
    }

    /**
     * Camera fps ranges are scaled by 1000, so MAX is the recording frame rate in those units.
     * Starting from the first range, a later range replaces the kept one when it starts no higher
     * and ends no lower, while the kept maximum is within MAX. From [15000,30000], [7500,30000]
     * the result is [7500,30000]. The list is assumed to be non-empty.
     */
    private void buildFrameRate(Camera.Parameters params) {

        List<int[]> fpsRangeList = params.getSupportedPreviewFpsRange();

        int MAX = Const.DEFAULT_RECODING_FPS * 1000;

        int min = fpsRangeList.get(0)[0];
        int max = fpsRangeList.get(0)[1];

        int tempMin, tempMax;
        for (int[] range : fpsRangeList) {
            tempMin = range[0];
            tempMax = range[1];
            if (tempMin <= min && tempMax >= max && max <= MAX) {
                min = tempMin;
                max = tempMax;
            }
        }
        params.setPreviewFpsRange(min, max);
    }

    public boolean isExposureZeroProgressPadded() {
        return exposureZeroProgressPadded;
    }

    /**
     * Clears all exposure state, then enables exposure only when max > min, step > 0 and min < 0.
     * The zero-based range spans max - min, and when that is 20 or more two padding steps are
     * added around zero: -12..12 gives 24, padded to 26. The stored index for this camera is then
     * converted to slider progress and written into the cached parameters. The line setting
     * zeroBasedExposureProgress from -min is overwritten by the converted value right after.
     */
    private void updateExposureSupported() {
        isExposureSupported = false;
        exposureZeroProgressPadded = false;
        maxZeroBasedExposure = 0;
        zeroBasedExposureProgress = 0;

        Camera.Parameters params = getCachedParams();
        int max = params.getMaxExposureCompensation();
        int min = params.getMinExposureCompensation();
        float step = params.getExposureCompensationStep();

        if (max > min) {
            if (!(step <= 0)) {
                if (min < 0) {
                    isExposureSupported = true;

                    maxZeroBasedExposure = max - min;
                    exposureZeroProgressPadded = maxZeroBasedExposure >= 20;
                    maxZeroBasedExposure += exposureZeroProgressPadded ? 2 : 0;

                    zeroBasedExposureProgress = -min + (exposureZeroProgressPadded ? 1 : 0);

                    int exposureIndex = getExposureIndex();
                    zeroBasedExposureProgress = getZeroBasedExposureFromExposureIndex(exposureIndex);

                    getCachedParams().setExposureCompensation(exposureIndex);
                }
            }
        }
    }


    /**
     * Reads the exposure index stored for the current camera id.
     */
    public int getExposureIndex() {
        return statePref.getExposure(getCurCameraId());
    }

    public boolean isFocusAreaSupported() {
        return focusAreaSupported;
    }

    /**
     * Focus areas count as supported only when the camera allows at least one area and offers
     * FOCUS_MODE_AUTO, since autoFocusSafely() switches to that mode when setting an area. Face
     * detection support is pushed into the subject read by updateFaceDetection().
     */
    private void updateCapabilities() {
        Camera.Parameters params = getCachedParams();
        focusAreaSupported = params.getMaxNumFocusAreas() > 0
                && isSupported(Camera.Parameters.FOCUS_MODE_AUTO, params.getSupportedFocusModes());
        continousPictureFocusSupported = DeviceDependentHelper.isContinousPictureFocusSupported(params);
        continousVideoFocusSupported = DeviceDependentHelper.isContinousVideoFocusSupported(params);
        faceDetectionSupported.onNext(params.getMaxNumDetectedFaces() > 0 && FaceDetectorHolder.INSTANCE.isEnabled());
    }

    /**
     * A null list means unsupported.
     */
    private static boolean isSupported(String value, List<String> supported) {
        return supported != null && supported.indexOf(value) >= 0;
    }

    /**
     * Both the status and the surface flag must agree; the status alone can be PREVIEW_READY after
     * the surface went away.
     */
    public boolean isReadyToPreview() {
        return getCameraStatus().isReadyToPreview() && surfaceReadyFlag;
    }

    public boolean isReadyToPreviewAndOpened() {
        return isReadyToPreview() && isCameraOpened();
    }

    public boolean isFrontCameraReversed() {
        return isFacingFront == false ? false : DeviceDependentHelper.isFrontCameraReversed();
    }

    /**
     * surfaceReadyFlag and its latch are set together by setSurfaceReady(); open() blocks on the
     * latch.
     */
    boolean surfaceReadyFlag = false;
    volatile CountDownLatch latchForSurfaceReady = new CountDownLatch(1);

    /**
     * false replaces the latch so the next open waits again, and true releases whoever is waiting
     * in waitUntilSurfaceReady().
     */
    public void setSurfaceReady(boolean surfaceReadyFlag) {
        if (AppConfig.isDebug()) {
            LOG.info("=== setSurfaceReady " + surfaceReadyFlag);
        }       	
        this.surfaceReadyFlag = surfaceReadyFlag;
        if (!surfaceReadyFlag) {
            latchForSurfaceReady = new CountDownLatch(1);
        } else {
            latchForSurfaceReady.countDown();
        }
    }

    /**
     * Waits up to 10 seconds. A timeout throws CameraException, which openThreadSafely() turns
     * into IOException, and an interrupt becomes CancelledException. After onDestroy() it returns
     * at once.
     */
    private void waitUntilSurfaceReady() {
        if (!destroyed) {
            try {
                if (!latchForSurfaceReady.await(TIME_OUT_FOR_SURFACE_READY, TimeUnit.MILLISECONDS)) {
                    throw new CameraException("Timeout waitUntilSurfaceReady");
                }
            }
            catch (InterruptedException e) {
                throw new CancelledException("InterruptedException waitUntilSurfaceReady");
            }
        }
    }

    static final int TIME_OUT_FOR_SURFACE_READY = 10000;
    final static int TIME_OUT_FOR_LIVE_READY = 2000;

    /**
     * Frames that must be rendered before live-ready: 1 after a normal open, 3 after a camera
     * switch.
     */
    static final int NORMAL_READY = 1;
    static final int SWITCHING_READY = 3;
    private volatile CountDownLatch latchForLiveReady = new CountDownLatch(1);
    private long frameCountTotal = 0;
    private long prevTime = 0;
    int liveFilterReadyCount = NORMAL_READY;

    /**
     * Ignored after destroy, and a true request on a latch already at zero does nothing. false
     * installs a fresh latch so a later startPreview() waits for new frames.
     */
    public void setLiveReady(boolean liveReadyFlag) {
        if (! destroyed && !(latchForLiveReady.getCount() == 0 && liveReadyFlag)) {
            if (AppConfig.isDebug()) {
                LOG.info("=== setLiveReady " + liveReadyFlag);
            }
            if (!liveReadyFlag) {
                latchForLiveReady = new CountDownLatch(1);
            } else {
                latchForLiveReady.countDown();
            }
        }
    }

    /**
     * Waits up to 2 seconds for live frames; a timeout is only logged and reported as false, so
     * preview start goes on. An interrupt throws CancelledException, and after destroy it returns
     * true at once.
     */
    private boolean waitUntilLiveReady() {
        if (!destroyed) {
            try {
                if (!latchForLiveReady.await(TIME_OUT_FOR_LIVE_READY, TimeUnit.MILLISECONDS)) {
                    LOG.warn("waitUntilLiveReady timeout");
                    return false;
                }
            }
            catch (InterruptedException e) {
                throw new CancelledException("InterruptedException waitUntilLiveReady");
            }
        }
        return true;
    }

    /**
     * Throws while a picture is being taken and does nothing when preview is already ready or no
     * camera is held. Otherwise it resets continuous focus, starts the camera preview, optionally
     * waits for live frames, marks PREVIEW_READY and then sets up face detection and flash, which
     * both need the ready state. Before API 16 a preview marked for restart is stopped first.
     */
    public void startPreview(boolean waitLiveReady) {
        synchronized (sync) {
            if (!getCameraStatus().isSafeToChange()) {
                LOG.warn("=== camera is not safe");
                throw new CameraException("camera is not safe");
            }
            if (isReadyToPreview()) {
                LOG.warn("=== preview is already ready");
            } else if (camera == null) {

            } else {
                if (AppConfig.isDebug()) {
                    LOG.info("=== startPreview begin");
                }
                HandyProfiler profiler = new HandyProfiler(LOG);
                try {
                    if (CameraStatus.OPENED_BUT_PREVIEW_NEED_TO_RESTART.equals(getCameraStatus())) {
                        if (Build.VERSION.SDK_INT < 16) {
                            camera.stopPreview();
                        }
                    }

                    prepareContinuousFocusSafely();
                    camera.startPreview();
                    if (waitLiveReady) {
                        resetLiveStatus();
                        waitUntilLiveReady();
                    }
                    setCameraStatus(CameraStatus.PREVIEW_READY);

                    updateFaceDetection();
                    updateFlashType();
                }
                finally {
                    if (AppConfig.isDebug()) {
                        profiler.tockWithInfo("=== startPreview end");
                    }
                }
            }
        }
    }

    /**
     * Without hardware face detection only a one-shot preview frame goes to the face controller.
     * With it, a listener forwards detected faces, a one-shot frame is also delivered, and
     * detection starts.
     */
    private void updateFaceDetection() {
        if (faceDetectionSupported.getValue() == false) {
            camera.setOneShotPreviewCallback(tc.faceDetection.ctrl);
        }
        else {
            camera.setFaceDetectionListener(new Camera.FaceDetectionListener() {
                @Override
                public void onFaceDetection(Camera.Face[] faces, Camera camera) {
                    tc.faceDetection.ctrl.onFaceDetected(faces);
                }
            });
            camera.setOneShotPreviewCallback(tc.faceDetection.ctrl);
            camera.startFaceDetection();
            LOG.info("===(+) start face detection ===");
        }
    }

    /**
     * Accepts move callbacks only while the cached focus mode is continuous picture or video, the
     * callback is enabled and preview is ready.
     */
    private boolean isAbleToApplyContinuousModeCallback() {
        return ! (
           ( !(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(cachedParams.getFocusMode()) || Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(cachedParams.getFocusMode())) )
           || !autoFocusMoveCallbackEnabled
           || !isReadyToPreview()
       );
    }

    /**
     * Does nothing while continuous focus is already in progress. When continuous focus is
     * unsupported for the current mode, the move callback is removed. Otherwise any touch focus is
     * cancelled, the move callback reinstalled, the continuous mode set with focus areas cleared,
     * and the change committed at once under the lock.
     */
    private void prepareContinuousFocusSafely() {
        if (! FocusStatus.CF_IN_PROGRESS.equals(focusStatus)) {
            if (!isContinuousFocusSupported() ) {
                setAutoFocusMoveCallback(null);
            }
            else {
                cancelAutoFocusSafely();
                recoverAutoFocusMoveCallback();

                Camera.Parameters params = getCachedParams();
                params.setFocusMode(getFocusMode());
                if (focusAreaSupported) {
                    params.setFocusAreas(null);
                }
                setFocusStatus(FocusStatus.CF_IN_PROGRESS);
                commitParameters(params);
            }
        }
    }

    /**
     * Video mode uses continuous-video focus when the camera has it; every other case asks for
     * continuous-picture.
     */
    private String getFocusMode() {
        return (tc.vm.getCameraMode() == ViewModel.CameraMode.VIDEO) && continousVideoFocusSupported ?
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO : Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
    }

    /**
     * From API 16 on, with continuous focus supported, installs a single move callback. Its
     * reports are dropped unless continuous mode is active, mark MOVING when movement starts
     * (which arms the focus timeout), and are forwarded to the model listener on the UI thread.
     */
    private void recoverAutoFocusMoveCallback() {
        if (isContinuousFocusSupported()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (autoFocusMoveCallback == null) {
                    autoFocusMoveCallback = new Camera.AutoFocusMoveCallback() {
                        @Override
                        public void onAutoFocusMoving(final boolean moving, Camera camera) {
                            if (!isAbleToApplyContinuousModeCallback()) {
                                LOG.warn("=== onAutoFocusMoving ignored ===");
                            }
                            else {
                                if (moving) {
                                    setFocusStatus(FocusStatus.MOVING);
                                }
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onModelChangedEventListener.onAutoFocusMoving(moving);
                                    }
                                });
                            }
                        }
                    };
                }
                setAutoFocusMoveCallback(autoFocusMoveCallback);
            }
        }
    }

    /**
     * Cancels only with preview ready and a focus run under way. The status goes to FOCUS_CANCELED
     * before the camera call; that state leaves any pending focus timeout in place.
     */
    private void cancelAutoFocusSafely() {
        if (isReadyToPreview()) {
            if (! focusStatus.unableToCancelAutoFocus()) {
                if (AppConfig.isDebug()) {
                    LOG.info("=== cancelAutoFocus");
                }
                setFocusStatus(FocusStatus.FOCUS_CANCELED);
                camera.cancelAutoFocus();
            }
        }
    }

    /**
     * Stops only from a stoppable state; a held camera in any other state is only logged.
     * Afterwards the status returns to OPENED_BUT_PREVIEW_NOT_READY and the live latch is reset,
     * so a later startPreview() waits for frames again.
     */
    public void stopPreview() {
        synchronized (sync) {
            if (camera == null) {

            } else {
                if (!getCameraStatus().ableToStopPreview()) {
                    LOG.warn("preview is not ready");
                } else {
                    HandyProfiler profiler = new HandyProfiler(LOG);
                    setCameraStatus(CameraStatus.STOPING_PREVIEW);
                    camera.stopPreview();
                    setCameraStatus(CameraStatus.OPENED_BUT_PREVIEW_NOT_READY);
                    resetLiveStatus();
                    if (AppConfig.isDebug()) {
                        profiler.tockWithInfo("=== stopPreview");
                    }
                }
            }
        }
    }

    /**
     * Frees render, strategy and camera resources. Errors are logged, and the finally block still
     * clears the handle, the capability flags, test mode, capture and reservation flags, pending
     * UI work and the status. That lets a later open recompute everything from scratch.
     */
    private void releaseInternal() {
        synchronized (sync) {
            if(camera == null) {

            } else {
                HandyProfiler profiler = new HandyProfiler(LOG);
                try {
                    setCameraStatus(CameraStatus.CLOSING);
                    renderCtrl.release();
                    sdkStrategy.release();
                    setLastFlashMode("off");
                    camera.setPreviewTexture(null);
                    camera.release();
                } catch (Exception e) {
                    LOG.warn(e);
                } finally {
                    camera = null;
                    touching = false;
                    pictureSizeUpdated = false;
                    setTakePictureReserved(false);
                    isZoomSupported = false;
                    isExposureSupported = false;
                    focusAreaSupported = false;
                    continousVideoFocusSupported = false;
                    canDisableShutterSound = false;
                    setTestMode(false);
                    setCaptureInProgress(false);
                    setCameraStatus(CameraStatus.NOT_OPENED);
                    uiHandler.removeCallbacksAndMessages(null);
                    FaceDetectorHolder.INSTANCE.handler.removeCallbacks(null);

                    if (AppConfig.isDebug()) {
                        profiler.tockWithInfo("=== releaseInternal");
                    }
                }
            }

        }
    }

    /**
     * In torch mode preview is started without waiting for frames, so that the stopPreview() in
     * release() finds a stoppable state.
     */
    private void startPreviewIfTorchMode() {
        if ("torch".equals(lastFlashMode)) {
            startPreview(false);
        }
    }

    /**
     * Returns at once without a camera, but still marks the camera not opened. Errors from the
     * stop and release steps are logged rather than thrown.
     */
    public void release() {
        synchronized (sync) {
            try {
                if(camera == null) {
                    return;
                }
                startPreviewIfTorchMode();
                stopPreview();
                releaseInternal();
            }
            catch(Exception e) {
                LOG.warn(e);
            }
        }
        setCameraOpened(false);
    }

    public int getCurCameraId() {
        return curCameraId;
    }

    volatile int curCameraId = 0;
    /**
     * -1 means not yet counted; updateNumberOfCameras() fills it after the first successful open.
     */
    private static volatile int numberOfCameras = -1;
    public static boolean canSwitchCamera() {
        return numberOfCameras > 1;
    }

    /**
     * Counts cameras only while the value is zero or negative, so later opens reuse the first
     * count.
     */
    public static void updateNumberOfCameras() {
        if (numberOfCameras <= 0) {
            HandyProfiler profiler = new HandyProfiler(LOG);
            numberOfCameras = getEffectiveNumberOfCameras();
            if (AppConfig.isDebug()) {
                profiler.tockWithDebug("updateNumberOfCameras");
            }
        }
    }

    private static int getEffectiveNumberOfCameras() {
        if (AppConfig.isDebug()) {
            LOG.info("Camera.getNumberOfCameras() : " + Camera.getNumberOfCameras());
            LOG.info("Build.MODEL : " + Build.MODEL);
        }
        return Camera.getNumberOfCameras();
    }


    /**
     * Only FLASH menu changes reach the flash update; other menu types are ignored.
     */
    @Subscribe
    public void onUpdate(TopSettingsPopup.MenuType type) {
        switch (type) {
            case FLASH:
                updateFlashType();
                break;
        }
    }
    @Subscribe
    public void onUpdate(ViewModel.CameraMode m) {
        updateFlashType();
    }

    /**
     * Applies only with preview ready. Video mode always forces flash off. In picture mode the
     * preferred flash is applied only when the camera lists it; otherwise the current flash is
     * left as is.
     */
    private void updateFlashType() {
        if (isReadyToPreview()) {
            if (tc.vm.getCameraMode() == ViewModel.CameraMode.VIDEO) {
                sdkStrategy.setFlashType(FlashType.OFF);
            }
            else if (getSupportedFlashTypes().contains(pref.getFlashType())) {
                sdkStrategy.setFlashType(pref.getFlashType());
            }
        }
    }

    /**
     * Keeps FlashType order, taking each type whose parameter name the camera lists. With no
     * cached parameters (getCachedParams() throws) or no flash list, the result is empty.
     */
    public ArrayList<FlashType> getSupportedFlashTypes() {
        ArrayList<FlashType> supportedFlashList = new ArrayList<FlashType>();
        Camera.Parameters param;

        try {
            param = getCachedParams();
        }
        catch (Exception e) {
            LOG.warn(e);
            return supportedFlashList;
        }

        List<String> paramList = param.getSupportedFlashModes();

        if(paramList != null) {
            for(FlashType flashType : FlashType.values()) {
                if(paramList.contains(flashType.paramName)) {
                    supportedFlashList.add(flashType);
                }
            }
        }

        return supportedFlashList;
    }

    /**
     * Delay before continuous focus is restored after a touch focus completes.
     */
    private static final int RESET_TOUCH_FOCUS_DELAY = 5000;
    /**
     * Half-size of the default focus square in Camera.Area coordinates, which run from -1000 to
     * 1000; 200 gives a centred square a fifth of the frame wide.
     */
    static final int DEFAULT_AREA = 200;
    /**
     * Zoom ratio in percent meaning 1x, matching the camera's zoom ratio units.
     */
    static final int DEFAULT_ZOOM_RATIO = 100;


    /**
     * Message kinds handled by CameraHandler; each kind runs at most once per batch because
     * handling one removes queued duplicates.
     */
    static final int MSG_PREPARE_CONTINUOUS_FOCUS = 1;
    static final int MSG_CANCEL_AUTO_FOCUS = 2;
    static final int MSG_AUTO_FOCUS = 3;
    static final int MSG_SET_PARAM = 4;
    static final int MSG_FOCUS_TIMEOUT = 5;

    /**
     * Holds the callback and area for the most recent autoFocus() request; autoFocusSafely() fills
     * a null rect with the default square.
     */
    public static class AutoFocusParam {
        public AutoFocusParam(AutoFocusCallbackWrapper callback, Rect rect) {
            this.callback = callback;
            this.rect = rect;
        }
        public AutoFocusCallbackWrapper callback;
        public Rect rect;
    }

    /**
     * Runs queued camera work on the camera thread under the sync lock. While a picture is being
     * taken the message is dropped, not retried. Before the switch, other queued messages of the
     * same kind are removed, so a burst of identical requests runs once. Exceptions are logged so
     * the thread survives.
     */
    public class CameraHandler extends Handler {
        private CameraHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            final int what = msg.what;
            HandyProfiler profiler = new HandyProfiler(LOG);
            try {
                synchronized(sync) {
                    if (!getCameraStatus().isSafeToChange()) {
                        LOG.warn("not safe to change == " + what);
                        return;
                    }
                    removeMessages(what);
                    switch(what) {
                        case MSG_PREPARE_CONTINUOUS_FOCUS:
                            prepareContinuousFocusSafely();
                            break;
                        case MSG_CANCEL_AUTO_FOCUS:
                            cancelAutoFocusSafely();
                            break;
                        case MSG_AUTO_FOCUS:
                            autoFocusSafely();
                            break;
                        case MSG_SET_PARAM:
                            setParameterSafely();
                            break;
                        case MSG_FOCUS_TIMEOUT:
                            handleFocusTimeOut();
                            break;
                    }
                }
            }
            catch (Exception e) {LOG.warn("handleMessage", e);}
            finally {
                profiler.tockWithDebug("handleMessage " + what);
            }
        }
    }

    /**
     * Ignored unless preview is ready. Clears focused, stores the request, and drops any queued
     * return to continuous focus or cancel, so these cannot undo the touch focus queued next.
     */
    public void autoFocus(Camera.AutoFocusCallback cb, Rect rect) {
        if (isReadyToPreview()) {
            setFocused(false);
            AutoFocusCallbackWrapper cbw = new AutoFocusCallbackWrapper(cb);
            autoFocusParam = new AutoFocusParam(cbw, rect);
            handler.removeMessages(MSG_PREPARE_CONTINUOUS_FOCUS);
            handler.removeMessages(MSG_CANCEL_AUTO_FOCUS);
            handler.sendEmptyMessage(MSG_AUTO_FOCUS);
        }
    }

    /**
     * Runs on the camera thread. With areas supported, the move callback is removed and the rect
     * becomes a weight-1 focus area committed with auto mode. Auto mode is committed again when
     * not yet focused. Entering FOCUSING arms the 5 second timeout, and the camera's answer goes
     * through the wrapper.
     */
    private void autoFocusSafely() {
        AutoFocusParam p = autoFocusParam;
        if (p == null) {
            LOG.warn("AutoFocusParam is null");
        } else {
            cancelAutoFocusSafely();
            setFocusStatus (FocusStatus.FOCUSING);
            Camera.Parameters params = getCachedParams();

            if (isFocusAreaSupported()) {
                if (p.rect == null) {
                    p.rect = new Rect(-DEFAULT_AREA, -DEFAULT_AREA, DEFAULT_AREA, DEFAULT_AREA);
                }
                if (AppConfig.isDebug()) {
                    LOG.debug("setFocusAreas " + p.rect);
                }
                setAutoFocusMoveCallback(null);
                List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                focusAreas.add(new Camera.Area(p.rect, 1));
                params.setFocusAreas(focusAreas);
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                commitParameters(params);
            }
            if (!focused()) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                commitParameters(params);
            }

            camera.autoFocus(p.callback);
        }
    }

    /**
     * On timeout the original callback gets a failed result on the UI thread.
     */
    private void handleFocusTimeOut() {
        if (autoFocusParam != null) {
            LOG.warn("handleFocusTimeOut !!");
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    autoFocusParam.callback.cb.onAutoFocus(false, camera);
                }
            });
        }
    }

    private AutoFocusParam autoFocusParam = null;

    /**
     * Relays focus results from the camera to the UI thread and, when continuous focus applies,
     * schedules a return to it after RESET_TOUCH_FOCUS_DELAY, replacing any earlier scheduled
     * return.
     */
    class AutoFocusCallbackWrapper implements Camera.AutoFocusCallback {
        final Camera.AutoFocusCallback cb;

        public AutoFocusCallbackWrapper(Camera.AutoFocusCallback cb) {
            this.cb = cb;
        }

        @Override
        public void onAutoFocus(final boolean success, final Camera camera) {
            LOG.info("=== AutoFocusCallbackWrapper.onAutoFocus : " + success + ", thread : " + Thread.currentThread().getName());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    cb.onAutoFocus(success, camera);
                }
            });

            if (isContinuousFocusSupported()) {
                handler.removeMessages(MSG_PREPARE_CONTINUOUS_FOCUS);
                handler.sendEmptyMessageDelayed(MSG_PREPARE_CONTINUOUS_FOCUS, RESET_TOUCH_FOCUS_DELAY);
            }
        }
    }

    /**
     * Below API 16 this does nothing. The enabled flag follows whether a callback is given, even
     * if the camera call fails.
     */
    private void setAutoFocusMoveCallback(Object object) {
    	if (Build.VERSION.SDK_INT >= 16) {
    		autoFocusMoveCallbackEnabled = object != null;
            try {
                camera.setAutoFocusMoveCallback((Camera.AutoFocusMoveCallback) object);
            } catch (Exception e) {
                LOG.warn("setAutoFocusMoveCallback failed", e);
            }
        }
    }

    /**
     * Preview capture takes a frame from the render controller and leaves the camera state alone.
     * A full capture clears all queued camera-thread work and the move callback and stops zoom. It
     * commits a pending picture size at once, because the queued commit was just cleared. The JPEG
     * bytes are handed to the callback on the main thread.
     */
    public void takePicture(Camera.ShutterCallback shutter, final CameraPictureCallback pc) {
        setFocused(false);

        if(pc.isPreviewCapture()) {
            pc.req.increaseSavingImageIfNeeded();
            renderCtrl.capture(pc);
        }
        else {
            synchronized (sync) {
                handler.removeCallbacksAndMessages(null);
                setAutoFocusMoveCallback(null);

                stopZoom();

                if(pictureSizeUpdated) {
                    LOG.warn("=== picture not updated yet");
                    setParameterSafely();
                }

                setCameraStatus(CameraStatus.TAKING);
                try {
                    if (AppConfig.isDebug()) {
                        LOG.info("=== take begin ===");
                    }
                    camera.takePicture(shutter, null, new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(final byte[] data, final Camera camera) {
                            MainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    pc.putHighResData(data);
                                }
                            });
                        }
                    });
                }
                catch (RuntimeException e) {
                    LOG.warn("takePicture", e);
                    pc.req.decreaseSavingImage();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getCameraStatus().equals(CameraStatus.TAKING)) {
                                setCameraStatus(CameraStatus.PREVIEW_READY);
                            }
                        }
                    }, 500);
                    throw e;
                }
                finally {
                    if (AppConfig.isDebug()) {
                        LOG.info("=== take end ===");
                    }
                }
            }
        }
    }

    private volatile boolean isZoomSupported = false;
    public boolean isZoomSupported() {
        return isZoomSupported;
    }


    /**
     * Zoom needs API 8, a camera that reports it and a max zoom above zero. When all hold, ratios
     * are loaded and the stored zoom for this camera is written into the cached parameters.
     */
    void updateZoomSupported() {
        isZoomSupported = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            try {
                isZoomSupported = getCachedParams().isZoomSupported();
            }
            catch (Exception e) {
                LOG.warn(e);
                isZoomSupported = false;
            }
            if (isZoomSupported) {
                if (getMaxZoom() <= 0) {
                    isZoomSupported = false;
                }
                else {
                    initZoomRatios();
                    getCachedParams().setZoom(statePref.getZoom(getCurCameraId()));
                }
            }
        }
    }

    /**
     * Asks the camera directly, not the cache; throws if no camera is held.
     */
    Camera.Parameters getParams() throws RuntimeException {
        synchronized(sync) {
            HandyProfiler profiler = new HandyProfiler(LOG);
            try {
                return camera.getParameters();
            }
            finally {
                if (AppConfig.isDebug()) {
                    profiler.tockWithDebug("getParams");
                }
            }
        }
    }

    @Override
    public Camera.Parameters getParameters() throws CameraException {
        if (cachedParams == null) {
            throw new CameraException("not initialized");
        }
        return cachedParams;
    }

    Camera.Parameters getCachedParams() {
        return getParameters();
    }

    /**
     * 0 when zoom is unsupported or the read fails.
     */
    public int getMaxZoom() {
        int maxZoom = 0;
        if (!isZoomSupported) {
            return maxZoom;
        }
        try {
            maxZoom = getCachedParams().getMaxZoom();
            if (AppConfig.isDebug()) {
                LOG.debug("getMaxZoom " + maxZoom);
            }
        }
        catch (Exception e) {
            LOG.warn(e);
            maxZoom = 0;
        }
        return maxZoom;
    }

    /**
     * Skips the work when the zoom equals the current one. Values are clamped to 0..max, e.g. 40
     * with max 30 becomes 30. The value is stored for this camera and applied through the SDK
     * strategy, and failures are swallowed.
     */
    @Override
    public void setZoom(int zoom) {
        if (isZoomSupported()) {
            try {
                if (getZoom() != zoom) {
                    Camera.Parameters params = getCachedParams();
                    int maxZoom = params.getMaxZoom();
                    if(zoom > maxZoom) {
                        zoom = maxZoom;
                    }
                    else if(zoom < 0) {
                        zoom = 0;
                    }
                    statePref.setZoom(getCurCameraId(), zoom);
                    LOG.debug(String.format("setZoom : %d / %d", zoom, maxZoom));

                    sdkStrategy.setZoom(zoom);
                }
            }
            catch (Exception e) {
                if (AppConfig.isDebug()) {
                    LOG.warn(e);
                }
            }
        }
    }

    /**
     * Only queues the commit; the camera thread applies it later, so calls made in quick
     * succession leave just the last object committed.
     */
    @Override
    public void setParameters(Camera.Parameters p) {
        this.paramsForSet = p;
        handler.sendEmptyMessage(MSG_SET_PARAM);
    }

    /**
     * Switching to or from torch first commits flash off, waits 100 ms, then commits the target
     * mode. A failed commit reloads cachedParams from the camera so the cache matches the device
     * again. The flash mode of the object is recorded even when the commit failed.
     */
    private void setParameterSafely() {
        String newFlashMode = paramsForSet.getFlashMode();

        if (newFlashMode != null && !newFlashMode.equals(getLastFlashMode())) {
            if ("torch".equals(newFlashMode) || "torch".equals(getLastFlashMode())) {
                paramsForSet.setFlashMode("off");
                commitParameters(paramsForSet);
                SystemClock.sleep(100);
                paramsForSet.setFlashMode(newFlashMode);
            }
        }
        try {
            commitParameters(paramsForSet);
        }
        catch (Exception e) {
            LOG.warn("setParam failed! params rollback", e);
            cachedParams = camera.getParameters();
        }
        setLastFlashMode(paramsForSet.getFlashMode());
    }

    String getLastFlashMode() {
        return lastFlashMode;
    }

    public void setLastFlashMode(String lastFlashMode) {
        this.lastFlashMode = lastFlashMode;
    }

    /**
     * Applies p to the camera under the lock. A pending picture size change counts as done once
     * this commit succeeds, so pictureSizeUpdated is cleared here.
     */
    private void commitParameters(Camera.Parameters p) {
        synchronized(sync) {
            if (AppConfig.isDebug()) {
                if (focusAreaSupported) {
                    LOG.debug(String.format("=== commitParameters (flash %s, focus %s, area %s, wb %s))", p.getFlashMode(), p.getFocusMode(),
                            p.getFocusAreas() == null ? "null" : p.getFocusAreas().get(0).rect, p.getWhiteBalance()));
                } else {
                    LOG.debug("=== commitParameters " + p.getFocusMode());
                }
            }

            camera.setParameters(p);

            if (pictureSizeUpdated) {
                Camera.Size size = p.getPictureSize();
                LOG.warn(String.format("=== pictureSizeUpdated %d x %d", size.width, size.height));
                pictureSizeUpdated = false;
            }
        }
    }

    /**
     * 0 unless preview is ready and zoom is supported; read failures also yield 0.
     */
    public int getZoom() {
        int result = 0;
        if(isReadyToPreview() && isZoomSupported) {
            try {
                result = sdkStrategy.getZoom();
            }
            catch (Exception e) {
                LOG.warn(e);
            }
        }
        return result;
    }

    /**
     * Returns the percent ratio for the current zoom index, or 100 when zoom does not apply. An
     * index past the list extrapolates by 10 per step: with 31 ratios ending at 400, zoom 32 gives
     * 400 + 10*(32 - 31 + 1) = 420. With an empty list, zoom 5 gives 100 + 50 = 150.
     */
    @Override
    public int getZoomRatio() {
        int ratio = DEFAULT_ZOOM_RATIO;
        if (isReadyToPreview() && isZoomSupported) {
            int zoom = getZoom();
            if (zoom >= zoomRatios.size()) {
                LOG.warn("zoom is too large : " + zoom);
                if (zoomRatios == null || zoomRatios.size() < 1) {
                    ratio = DEFAULT_ZOOM_RATIO + 10 * zoom;
                }
                else {
                    int lastZoomRatio = zoomRatios.get(zoomRatios.size() - 1);
                    ratio = lastZoomRatio + 10 * (zoom - zoomRatios.size() + 1);
                }
            }
            else {
                ratio = zoomRatios.get(zoom);
            }
        }
        return ratio;
    }

    public void registerOnZoomChangedListener(OnZoomChangedListener onZoomChangedListener) {
        sdkStrategy.registerOnZoomChangedListener(onZoomChangedListener);
    }

    public void setOnStateChangedListener(OnCameraStateChangedListener onStateChangedListener) {
        this.onStateChangedListener = onStateChangedListener;
    }

    public boolean isFacingFront() {
        return isFacingFront;
    }

    boolean isFacingFront = false;
    public int cameraOrientation = 0;
    public int cameraRotation = 270;
    public int compensatedCameraRotation = 90;
    private boolean canDisableShutterSound;

    /**
     * From API 9 reads facing and sensor orientation for the current id and derives rotations.
     * From API 17 the shutter sound is turned off when the camera allows it.
     */
    private void updateCamaraInfo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(getCurCameraId(), info);
            isFacingFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            cameraOrientation = info.orientation;
            computeCameraRotation();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                canDisableShutterSound = info.canDisableShutterSound;
                if (canDisableShutterSound) {
                    camera.enableShutterSound(false);
                }
                LOG.debug(String.format("updateCameraInfo (f : %s, sound : %s)", info.facing, info.canDisableShutterSound));
            }
        }
    }

    /**
     * Rotation is sensor orientation plus the window's default rotation, modulo 360, and the
     * compensated value undoes it: orientation 270 with window 0 gives 270 and 90; orientation 90
     * gives 90 and 270.
     */
    private void computeCameraRotation() {
        cameraRotation = (cameraOrientation + tc.faceDetection.ctrl.windowDefaultRotation) % 360;
        compensatedCameraRotation = (360 - cameraRotation) % 360;
    }

    /**
     * True only with preview ready and FOCUS_MODE_AUTO among the supported modes; errors count as
     * false.
     */
    public boolean canAutoFocus() {
        boolean result = false;

        if (isReadyToPreview()) {
            try {
                List<String> focusModeList = getCachedParams().getSupportedFocusModes();
                for (String mode : focusModeList) {
                    if (Camera.Parameters.FOCUS_MODE_AUTO.equals(mode)) {
                        result = true;
                        break;
                    }
                }
            }
            catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * Collage launches allow one image in flight, preview capture allows
     * MAX_SAVING_IMAGE_ON_PREVIEW, and any other case allows MAX_SAVING_IMAGE.
     */
    public int getMaxSavingImage() {
        return tc.cp.getCameraLaunchType().isCollageMode() ? 1
                : pref.isEffectivePreviewCaptureOn(this) ?
                MAX_SAVING_IMAGE_ON_PREVIEW : MAX_SAVING_IMAGE;
    }

    /**
     * Checks in order: camera opened, no full-screen transition, no reserved shot, saving count
     * below the limit, and finally preview ready.
     */
    public boolean isReadyToShot() {
        if (!isCameraOpened()) {
            return false;
        }

        if (isFullScreenTransition()) {
            return false;
        }

        if (isTakePictureReserved()) {
            return false;
        }

        if (savingImageCount.getValue() >= getMaxSavingImage()) {
            return false;
        }

        return isReadyToPreview();
    }

    /**
     * Acts only on a change. NOT_FOCUSED and FOCUSED set the focused flag. Every new status except
     * FOCUS_CANCELED removes a pending timeout, and FOCUSING or MOVING arms a new one. Going
     * FOCUS_CANCELED then FOCUSING therefore leaves exactly one timeout pending.
     */
    public void setFocusStatus(FocusStatus focusStatus) {
        if (this.focusStatus != focusStatus) {
            LOG.debug(String.format("focus status changed : %s -> %s", this.focusStatus, focusStatus));
            this.focusStatus = focusStatus;
            switch (focusStatus) {
            case NOT_FOCUSED:
                setFocused(false);
                break;
                
            case FOCUSED:
                setFocused(true);
                break;
            }
            if (! FocusStatus.FOCUS_CANCELED.equals(focusStatus)) {
                handler.removeMessages(MSG_FOCUS_TIMEOUT);
            }
            if (this.focusStatus.focusing()) {
                handler.sendEmptyMessageDelayed(MSG_FOCUS_TIMEOUT, FOCUS_TIMEOUT);
            }
        }
    }

    public FocusStatus getFocusStatus() {
        return focusStatus;
    }

    public void increaseSavingImage() {
        setSavingImageCount(savingImageCount.getValue() + 1);
    }

    /**
     * Measures how long saving stays busy: ticked for each positive count, reported when the count
     * reaches zero.
     */
    HandyProfiler profiler = new HandyProfiler(SaveRequest.LOG);
    /**
     * Negative counts are clamped to 0, so an extra decrease from 0 still yields 0 and reports
     * completion.
     */
    private void setSavingImageCount(int savingImageCount) {
        if (savingImageCount <= 0) {
            savingImageCount = 0;
            profiler.tockWithDebug("saving completed");
        }
        else {
            profiler.tick();
        }
        this.savingImageCount.onNext(savingImageCount);
        if (AppConfig.isDebug()) {
            LOG.debug("== setSavingImageCount : " + savingImageCount);
        }
    }

    public void decreaseSavingImage() {
        setSavingImageCount(savingImageCount.getValue() - 1);
    }


    public void stopZoom() {
        try {
            sdkStrategy.stopZoom();
        } catch (Exception e) {
            LOG.warn(e);
        }
    }

     public void doZoomIn() {
        sdkStrategy.doZoomIn();
    }

    public void doZoomOut() {
        sdkStrategy.doZoomOut();
    }

    /**
     * Exposure slider state: maxZeroBasedExposure is the slider range and
     * zeroBasedExposureProgress its current position, both derived in updateExposureSupported().
     */
    private volatile boolean isExposureSupported = false;
    private volatile int maxZeroBasedExposure = 0;
    private volatile int zeroBasedExposureProgress = 0;
    private int minFrameRate = 0;
    private int maxFrameRate = 0;
    private boolean exposureZeroProgressPadded = false;


    public boolean isExposureSupported() {
        return isExposureSupported;
    }

    public int getMaxZeroBasedExposure() {
        return !isExposureSupported ? 0 : maxZeroBasedExposure;
    }

    /**
     * Converts slider position to a camera index, then writes it to the cache, the per-camera
     * preference and the strategy, and notifies the state listener, which must already be set.
     */
    public void setZeroBasedExposure(int zeroBasedExposure) {
        if (isExposureSupported) {
            int exposureIndex = getExposureIndexFromZeroBasedExposure(zeroBasedExposure);

            getCachedParams().setExposureCompensation(exposureIndex);
            statePref.setExposure(getCurCameraId(), exposureIndex);
            sdkStrategy.setExposureCompensation(exposureIndex);
            onStateChangedListener.onExposureChanged();
            LOG.info("setZeroBasedExposure " + exposureIndex);
        }
    }

    /**
     * Clamps progress to 0..max, then maps it to an index, skipping the padding steps. With min
     * -12 and padding: progress 12, 13 and 14 all give index 0, 17 gives 3, 26 gives 12 and 0
     * gives -12. Without padding the index is progress + min.
     */
    private int getExposureIndexFromZeroBasedExposure(int zeroBasedExposure) {
        if(zeroBasedExposure > maxZeroBasedExposure) {
            zeroBasedExposure = maxZeroBasedExposure;
        }
        else if(zeroBasedExposure < 0) {
            zeroBasedExposure = 0;
        }

        zeroBasedExposureProgress = zeroBasedExposure;
        final int minOffset = -getCachedParams().getMinExposureCompensation();
        int effZeroBasedExposure = zeroBasedExposureProgress;

        if(exposureZeroProgressPadded && zeroBasedExposureProgress > minOffset) {
            int diff = zeroBasedExposureProgress - minOffset;
            if(diff <= 1) {
                effZeroBasedExposure -= diff;
            }
            else {
                effZeroBasedExposure -= 2;
            }
        }

        return effZeroBasedExposure - minOffset;
    }

    /**
     * Inverse of the mapping above: index 0 moves up one step and positive indexes two. With min
     * -12 and padding, index 0 gives 13, index 3 gives 17 and index -4 gives 8.
     */
    private int getZeroBasedExposureFromExposureIndex(int exposureIndex) {
        int offset = 0;
        if(exposureZeroProgressPadded) {
            if(exposureIndex == 0) {
                offset = 1;
            }
            else if(exposureIndex > 0) {
                offset = 2;
            }
        }
        return -getCachedParams().getMinExposureCompensation() + offset + exposureIndex;
    }

    public int getZeroBasedExposure() {
        return !isExposureSupported ? 0 : zeroBasedExposureProgress;
    }

    public String getExposureString() {
        return !isExposureSupported ?
                getExposureString(0, (float) 0.0) :
                    getExposureString(getCachedParams().getExposureCompensation(), getCachedParams().getExposureCompensationStep());
    }

    /**
     * Formats index times step in tenths: index 3 with step 1/6 rounds to 5 and shows "+0.5",
     * index -6 shows "-1.0" and zero shows a leading space.
     */
    private String getExposureString(int index, float step) {
        int value = Math.round(index * step * 10);
        char sign = ' ';
        if (value > 0) {
            sign = '+';
        } else if (value < 0) {
            sign = '-';
        }

        return String.format("%s%d.%d", sign, Math.abs(value) / 10, Math.abs(value) % 10);
    }

    public int getExposure() {
        return !isExposureSupported ? 0 : getCachedParams().getExposureCompensation();
    }

    /**
     * Rounds the percent ratio up to tenths of a zoom: 150 gives "x 1.5" and 233 gives 24, shown
     * as "x 2.4".
     */
    public String getZoomString() {
        int ratio = (int) Math.ceil((float)getZoomRatio() / 10);

        return String.format("x %s.%s", Integer.toString(ratio/10), Integer.toString(ratio%10));
    }

    /**
     * At least two types are required, since a camera listing only one mode offers no choice.
     */
    public boolean isFlashSupported() {
        return isCameraOpened() && getSupportedFlashTypes().size() >= 2;
    }

    public boolean isCameraOpened() {
        return isCameraOpened.getValue();
    }

    public void setCameraOpened(boolean opened) {
        isCameraOpened.onNext(opened);
    }

    public void setFullScreenTransition(boolean fullScreenTransition) {
        this.fullScreenTransition.onNext(fullScreenTransition);
    }

    public boolean isFullScreenTransition() {
        return fullScreenTransition.getValue();
    }

    public OnModelChangedEventListener onModelChangedEventListener;

    public void setOnModelChangedEventListener(OnModelChangedEventListener onModelChangedEventListener) {
        this.onModelChangedEventListener = onModelChangedEventListener;
    }

    /**
     * Queues a cancel then a return to continuous focus; both run on the camera thread in that
     * order.
     */
    public void refreshFocus() {
        handler.sendEmptyMessage(MSG_CANCEL_AUTO_FOCUS);
        handler.sendEmptyMessage(MSG_PREPARE_CONTINUOUS_FOCUS);
    }

    /**
     * Continuous focus applies only when the camera supports it for the current picture or video
     * mode, no out-of-focus blur view is visible and no touch is in progress.
     */
    public boolean isContinuousFocusSupported() {
        return (((tc.vm.getCameraMode() == ViewModel.CameraMode.PICTURE) && continousPictureFocusSupported)
                || ((tc.vm.getCameraMode() == ViewModel.CameraMode.VIDEO) && continousVideoFocusSupported))
                && ! fx2Param.op.getBlurType().isOutFocusViewVisible()
                && !touching
                ;
    }

    /**
     * Starting a touch removes the move callback and queues auto focus mode, and it disables
     * continuous focus until touching is cleared. Clearing it changes nothing by itself.
     */
    public void setTouching(boolean touching) {
        this.touching = touching;
        if (touching) {
            Camera.Parameters p = getParameters();
            setAutoFocusMoveCallback(null);
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            setParameters(p);
        }
    }

    public boolean isTouching() {
        return touching;
    }

    public boolean isSavingInProgress() {
        return savingImageCount.getValue() > 0;
    }

    /**
     * Changes are refused while any image is saving or a picture is being taken.
     */
    public boolean isSafeToChange() {
        return !(savingImageCount.getValue() > 0) && getCameraStatus().isSafeToChange();
    }

    public CameraParam getCameraParam() {
        return cameraParam;
    }


    public void setCameraRenderCtrl(CameraRenderCtrl renderCtrl) {
        this.renderCtrl = renderCtrl;
    }

    /**
     * Counting down both latches frees any thread blocked in open or preview before destroyed is
     * set. The thread quit is posted, so messages already queued run first. Subscriptions and bus
     * registrations are then dropped.
     */
    public void onDestroy() {
        latchForSurfaceReady.countDown();
        latchForLiveReady.countDown();
        handler.post(new Runnable() {
            @Override
            public void run() {
                handlerThread.quit();
            }
        });
        destroyed = true;
        for ( Subscription s : subscriptions) {
            s.unsubscribe();
        }
        bus.unregister(this);
        BusHolder.gBus.unregister(this);
    }

    public EditMode getEditMode() {
        return cameraParam.getEditMode();
    }

    public Bus getBus() {
        return bus;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    private final String KEY_PERMISSION_DIALOG = "cm.isShowPermissionDialog";
    public boolean hasFull() {
        return hasFull;
    }

    public AspectRatioType getAspectRatioType() {
        return tc.tm.getEffAspectRatioType();
    }

    public boolean hasCameraPermission() {
        return hasCameraPermission;
    }

    public void setCameraPermission(boolean hasCameraPermission) {
        this.hasCameraPermission = hasCameraPermission;
    }

    public boolean isShowPermissionDialog() {
        return isShowPermissionDialog;
    }

    public void setShowPermissionDialog(boolean showPermissionDialog) {
        isShowPermissionDialog = showPermissionDialog;
    }

    public void onSaveState(Bundle outState) {
        outState.putBoolean(KEY_PERMISSION_DIALOG, isShowPermissionDialog);
    }

    public void restoreState(Bundle savedState) {
        isShowPermissionDialog = savedState.getBoolean(KEY_PERMISSION_DIALOG, false);
    }

    /**
     * Orders larger areas first; areas are products of width and height, far from int overflow for
     * camera sizes.
     */
    private final Comparator<Camera.Size> cameraSizeComparator= new Comparator<Camera.Size>() {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            int lValue = lhs.width * lhs.height;
            int rValue = rhs.width * rhs.height;
            return rValue - lValue;
        }
    };

    /**
     * Orders smaller areas first.
     */
    private final Comparator<Camera.Size> previewSizeComparator= new Comparator<Camera.Size>() {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            int lValue = lhs.width * lhs.height;
            int rValue = rhs.width * rhs.height;
            return lValue - rValue;
        }
    };

}
