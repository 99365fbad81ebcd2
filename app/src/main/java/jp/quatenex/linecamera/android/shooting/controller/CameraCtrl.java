/*
 * Runs the shooting screen's camera. It turns key presses, focus drags and bus events into
 * camera-model calls that open the camera, start the preview, focus, zoom and take pictures.
 * Opening, starting the preview and releasing are posted to the model's handler, and their results
 * come back through MainHandler. A photo flows runShot → takePictureWithTimer → an optional
 * MSG_TIMER countdown → takePictureWithFocus. That last step either shoots at once or reserves the
 * shot until an autofocus result reaches runFocusedAction. init must run before everything else,
 * because it pulls the model, view and focus collaborators from the TakeCtrl.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.nhn.android.common.image.filter.BlurType;
import com.nhn.android.common.image.filter.CameraRenderCtrl;
import com.nhncorp.nelo2.android.NeloLog;
import com.squareup.otto.Subscribe;

import java.util.concurrent.CountDownLatch;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.exception.CancelledException;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.nstat.NStatSaveHelper;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.common.android.utils.util.SafeRunnable;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.param.CameraParam;
import jp.quatenex.linecamera.android.common.constant.ErrorCode;
import jp.quatenex.linecamera.android.common.helper.OrientationHelper;
import jp.quatenex.linecamera.android.common.model.SavedImageInfo;
import jp.quatenex.linecamera.android.common.preference.CameraPreference;
import jp.quatenex.linecamera.android.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.CameraStatePreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.util.MainHandler;
import jp.quatenex.linecamera.android.common.util.PermissionHelper;
import jp.quatenex.linecamera.android.common.util.RepeatedTapPreventor;
import jp.quatenex.linecamera.android.edit.filter.FilterModel;
import jp.quatenex.linecamera.android.shooting.helper.ShotAnimationHelper;
import jp.quatenex.linecamera.android.shooting.live.controller.LiveFx2Ctrl;
import jp.quatenex.linecamera.android.shooting.model.AspectRatioType;
import jp.quatenex.linecamera.android.shooting.model.CameraModel;
import jp.quatenex.linecamera.android.shooting.model.CameraModelIntf;
import jp.quatenex.linecamera.android.shooting.model.OnZoomChangedListener;
import jp.quatenex.linecamera.android.shooting.model.Orientation;
import jp.quatenex.linecamera.android.shooting.model.SectionGuideInfo;
import jp.quatenex.linecamera.android.shooting.model.TakeModeModel;
import jp.quatenex.linecamera.android.shooting.model.TimerType;

import rx.functions.Action0;

/**
 * 
 * CameraCtrl
 * 
 */
public class CameraCtrl extends BaseCtrl implements OrientationHelper.OnOrientationChangedListener, CameraCtrlIntf, FocusCancellingSensor.FocusSensorEventListener, FocusDraggingChecker.FocusDraggingSupported,
        CameraModelIntf.OnModelChangedEventListener, OnZoomChangedListener {

    private static final LogObject LOG = new LogObject("CameraCtrl");

    /**
     * Marks that no self-timer countdown is running. runShot treats any value of zero or more as a
     * countdown in progress.
     */
    private static final int INVALID_TIME = -1;

    /**
     * Message codes for the handler below. MSG_TIMER ticks the countdown, MSG_AUTO_SWITCH flips
     * the camera, and MSG_RESET_AUTO_FOCUS_MOVING_ENABLED brings focus UI back after a zoom.
     */
    private static final int MSG_TIMER = 100;
    private static final int MSG_AUTO_SWITCH = 101;
    private static final int MSG_RESET_AUTO_FOCUS_MOVING_ENABLED = 200;

    /**
     * Wait in milliseconds before the deferred preview start in startPreviewIfNotReady.
     */
    static final int START_PREVIEW_DELAY = 100;
    /**
     * Also reused by onZoomChanged as the quiet period before focus UI shows again.
     */
    static final int DELAY_FOR_FULL_MODE = 500;

    /**
     * Length of one countdown tick, and the wait before an automatic camera switch.
     */
    private static final int TIMER_INTERVAL = 1000;

    /**
     * These flags are static, so every instance shares them. They are read in onReadyToPreview and
     * onReadyToShot and set through the static setters.
     */
    static boolean autoSwitchMode = false;
    static boolean autoShotMode = false;

    private CameraRenderCtrl renderCtrl;

    public CameraOverlayCtrl overlayCtrl;
    private CameraModel model;
    private TakeMain.ViewEx view;
    Activity owner;
    private CameraEventListener listener;
    private OrientationHelper orientationHelper;

    private SectionGuide.Ctrl sectionCtrl;
    private SectionGuideInfo guideInfo;

    private LiveFx2Ctrl fx2Ctrl;
    private FocusCtrl focusCtrl;
    FocusCancellingSensor focusCancellingSensor;

    private CameraParam cp;
    private CameraPreference pref = CameraPreferenceAsyncImpl.instance();

    private ShotAnimationHelper shotAnimationHelper;

    Runnable startPreviewTask = new SafeRunnable() {

        // Runs on the model's handler. A failure in startPreview is reported as fatal through
        // MainHandler, so the listener always hears it there.
        @Override
        protected void runSafely() throws Exception {
            try {
                model.startPreview(false);
            } catch (final Exception e) {
                MainHandler.handler.post(new Runnable() {
                    public void run() {
                        listener.onFatalCameraException(e);
                    }
                });
            }
        }
    };

    /**
     * Seconds left in the self-timer, or INVALID_TIME when no countdown runs.
     */
    private int timerRemainedTime = INVALID_TIME;

    Handler handler = new Handler() {

        // The handler uses the default Handler constructor, so it is tied to the Looper of the
        // thread that builds this controller, and every message below is handled there.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_TIMER:
                // The count goes down before the check. With a 3-second timer the ticks read 2,
                // then 1, then 0, and the shot fires on the third tick, about 3 s after the start.
                setTimerRemainedTime(getTimerRemainedTime() - 1);
                handleTimer();
                break;
            case MSG_AUTO_SWITCH:
                switchCamera();
                break;
            case MSG_RESET_AUTO_FOCUS_MOVING_ENABLED:
                setAutoFocusMovingEnabled(true);
                break;
            }
        }
    };

    /**
     * Becomes true after the first takePicture call that doesn't throw. onReadyToShot repeats
     * shots only after that point, and release clears it.
     */
    boolean takenOnce = false;
    /**
     * A count of zero makes await return at once. open and OpenCommand swap in a count-one latch
     * while a permission dialog is pending, and release counts it down so a blocked OpenCommand
     * can go on.
     */
    public CountDownLatch permissionLatch = new CountDownLatch(0);

    /**
     * Set in switchAspectRatio. It is true only when the next ratio's enum ordinal is larger than
     * the current one.
     */
    boolean aspectRatioIncreasing = true;

    private final VolumeEvent volumeEvent = new VolumeEvent();

    /**
     * Cleared by onZoomChanged and restored by MSG_RESET_AUTO_FOCUS_MOVING_ENABLED. While it is
     * false, ableToShowFocusUI returns false.
     */
    boolean autoFocusMovingEnabled = true;
    FocusDraggingChecker focusDraggingChecker = new FocusDraggingChecker(this);

    public CameraCtrl(TakeCtrl tc) {
        super(tc);
    }

    public void init() {

        // Every collaborator comes from the TakeCtrl, so init must run after that controller has
        // built them.
        model = tc.cm;
        view = tc.takeMain;
        shotAnimationHelper = new ShotAnimationHelper(tc.vf);
        fx2Ctrl = tc.fx2Ctrl;
        listener = tc;
        focusCtrl = tc.focusCtrl;
        owner = tc.owner;
        orientationHelper = new OrientationHelper(owner, this);
        model.setOnModelChangedEventListener(this);
        overlayCtrl = tc.overlayCtrl;
        cp = tc.cp;
        sectionCtrl = tc.sectionGuide.ctrl;
        guideInfo = sectionCtrl.getSectionGuideInfo();
        renderCtrl = tc.renderCtrl;

        model.registerOnZoomChangedListener(this);

        // The sensor is only created here; onResume registers it and onPause unregisters it.
        focusCancellingSensor = new FocusCancellingSensor(owner, this);
    }

    public void startPreviewIfNotReady() {
        // Only deferred when the preview isn't ready. open clears the model handler's queue, which
        // drops this task if a reopen comes first.
        if (!model.isReadyToPreview()) {
            model.handler.postDelayed(startPreviewTask, START_PREVIEW_DELAY);
        }
    }

    private void handleTimer() {
        // At zero or below the countdown is torn down before the shot, so the timer text and any
        // leftover MSG_TIMER go away first.
        if (getTimerRemainedTime() <= 0) {
            cancelCameraTimer();
            takePictureWithFocus();
        } else {
            tc.takeSurface.animateTimerText();
            sendTimerMsg(TIMER_INTERVAL);
        }
    }

    private void sendTimerMsg(int delay) {
        handler.sendEmptyMessageDelayed(MSG_TIMER, delay);
    }

    public void release() {
        LOG.info("=== release reserved");
        // takenOnce is reset so auto-shot mode doesn't fire on the next shot-ready event.
        takenOnce = false;

        // Drops queued open and preview-start work so none of it runs after this release.
        model.handler.removeCallbacksAndMessages(null);
        focusCtrl.clear();

        // Keeps a pending re-enable of focus UI from firing after release.
        handler.removeMessages(MSG_RESET_AUTO_FOCUS_MOVING_ENABLED);

        // ensure that any waiting work of permission has canceled.
        permissionLatch.countDown();

        // The release is queued on the model's handler, behind any work already there. The finally
        // block makes sure the UI is refreshed to its not-ready state even if model.release
        // throws.
        model.handler.post(new SafeRunnable() {
            @Override
            protected void runSafely() throws Exception {
                try {
                    model.release();
                } finally {
                    MainHandler.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            tc.takeMain.updateUI(false);
                        }
                    });
                }
            }
        });
    }

    public int getTimerRemainedTime() {
        return timerRemainedTime;
    }

    /**
     * @param timerRemainedTime
     */
    public void setTimerRemainedTime(int timerRemainedTime) {
        // Every change also redraws the timer text, so each countdown tick and each cancel shows
        // up on screen.
        this.timerRemainedTime = timerRemainedTime;

        tc.takeSurface.updateTimerText();
    }

    /**
     * @param manualFocus
     * @param globalPoint
     */
    public void runAutoFocus(boolean manualFocus, PointF globalPoint) {
        // Only focus the user asked for counts as manual. It is logged as a "focus" event and
        // keeps the overlay controls on screen.
        if (manualFocus) {
            tc.sendEvent("focus");
        }

        if (manualFocus) {
            overlayCtrl.showOverlayControlForAWhile();
        }

        // Nothing happens when the model can't autofocus. The focus UI is drawn first, at
        // globalPoint, and then the model focuses on focusCtrl's rectangle.
        if (model.canAutoFocus()) {
            LOG.info("=== runAutoFocus BEGIN ===");
            focusCtrl.autoFocus(globalPoint, manualFocus);
            try {
                // Each request gets a new listener whose consumed flag makes it act on only its
                // first callback. On failure the focus UI is cleared and the error is reported.
                model.autoFocus(new OnAutoFocusListener(manualFocus), focusCtrl.getFocusRect());
                LOG.info("=== runAutoFocus END ===");
            } catch (Exception e) {
                focusCtrl.clear();
                listener.onException(R.string.failed_to_auto_focus, e);
            }

        }
    }

    /**
     * @return : true if a photo is taken or reserved after focusing, false if not ready to shot
     */
    public boolean takePictureWithFocus() {
        LOG.info("=== takePictureWithFocus ===");
        // Focus UI is turned back on, even within the quiet period after a zoom, so the shot shows
        // its focus feedback.
        setAutoFocusMovingEnabled(true);
        if (model.isReadyToShot()) {
            if (model.canAutoFocus()) {
                // Focus is already running: the shot is only reserved, and runFocusedAction takes
                // it when the callback arrives.
                if (!model.focused() && model.getFocusStatus().focusing()) {
                    model.setTakePictureReserved(true);
                    return true;
                }

                // Not focused and nothing reserved: a non-manual focus starts and the shot is
                // reserved. If a reservation already exists but focus isn't running, control falls
                // through to an immediate shot.
                if (!model.focused() && !model.isTakePictureReserved()) {
                    runAutoFocus(false, null);
                    model.setTakePictureReserved(true);
                    return true;
                }
            }

            takePictureOnly();
            return true;
        }
        return false;
    }

    /**
     * Does nothing unless the preview is ready. It clears any reservation first, so a focus
     * callback that comes later won't shoot a second time.
     */
    private void takePictureOnly() {
        LOG.debug("=== takePictureOnly ===");
        view.hideAllPopup();
        if (model.isReadyToPreview()) {
            model.setTakePictureReserved(false);

            // The orientation is captured now, at press time, and passed to the picture callback.
            final int orientation = orientationHelper.getOrientationCompensation();
            final CameraPictureCallback pictureCB = new CameraPictureCallback(tc, orientation);

            try {
                // A shutter callback is passed only when mute is off and test mode is off;
                // otherwise null goes in its place. onShutter is sent on to MainHandler.
                model.takePicture(!pref.isMuteOn() && !model.isTestMode() ? new Camera.ShutterCallback() {

                    @Override
                    public void onShutter() {
                        MainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                pictureCB.onShutterComplete();
                            }
                        });
                    }
                } : null, pictureCB);
                takenOnce = true;
            } catch (final Exception e) {
                listener.onException(R.string.failed_to_take_a_photo, e);
            }
        }
    }

    public void runOnShutter() {
        // Called on shutter: plays the flash animation and removes the focus indicator.
        shotAnimationHelper.runFlashedAnimation();
        focusCtrl.clear();
    }

    public void switchCamera() {
        // Camera ids toggle between 0 and 1: from 0 the target is 1, and from any other id the
        // target is 0. Any countdown or interval shot is cancelled first.
        if (CameraModel.canSwitchCamera()) {
            cancelTimer();

            open(model.getCurCameraId() == 0 ? 1 : 0, true);
            focusCtrl.clear();
        }
    }

    /**
     * @param cameraId
     * @param switching
     */
    public void open(final int cameraId, final boolean switching) {
        // Pending model work is dropped and the camera marked closed before the UI shows loading,
        // so no older queued task runs against the camera being reopened.
        model.handler.removeCallbacksAndMessages(null);
        model.setCameraOpened(false);

        view.startLoadingAnimation();
        view.updateUI(true);

        // If a permission dialog is already up, a fresh latch makes the OpenCommand wait for the
        // user's answer.
        if (model.isShowPermissionDialog()) {
            tc.cameraCtrl.permissionLatch = new CountDownLatch(1);
        }

        // The actual open runs on the model's handler. OpenCommand reports back through
        // MainHandler.
        model.handler.post(new OpenCommand(tc.takeSurface.surfaceHolder, cameraId, switching));
    }

    public CameraModel getCameraModel() {
        return model;
    }

    /**
     * @param zoom
     */
    public void setZoom(int zoom) {
        overlayCtrl.showZoomControl();
        model.setZoom(zoom);
    }

    void doZoomIn() {
        overlayCtrl.showZoomControlForAWhile();
        model.doZoomIn();
    }

    void doZoomOut() {
        overlayCtrl.showZoomControlForAWhile();
        model.doZoomOut();
    }

    public void switchMode() {
        // Guarded by the section-shot alert, so switching mid-collage needs confirmation.
        runActionAfterCheckingAlert(new Runnable() {
            @Override
            public void run() {
                // No switching while a video is recording.
                if (tc.vm.getCameraMode().isVideo() && tc.videoModel.isRecordStarted()) {
                    return;
                }

                tc.sendEvent(tc.vm.getCameraMode().isVideo() ? "cameramode" : "videomode");

                // The current mode's ratio is saved before the switch and the target's is loaded
                // after it, so each mode keeps its own ratio.
                tc.tm.curMode.saveRatioToPref();

                // from and to are picked before switchCameraMode flips the mode, because isVideo
                // changes afterwards.
                TakeModeModel from;
                TakeModeModel to;
                if (tc.vm.getCameraMode().isVideo()) {
                    from = tc.tm.videoMode;
                    to = tc.tm.pictureMode;
                } else {
                    from = tc.tm.pictureMode;
                    to = tc.tm.videoMode;
                }

                tc.tm.switchCameraMode(tc.vm.getCameraMode().isVideo() ? ViewModel.CameraMode.PICTURE : ViewModel.CameraMode.VIDEO);
                tc.tm.curMode.loadRatioFromPref();
                tc.tm.updateEffSurfaceAspectRatioType();
                // When the camera doesn't need reopening, a transition animation plays instead.
                if (!changeAspectRatio(from.getAspectRatioType(), from.getEffAspectRatioType(), to.getAspectRatioType(), to.getEffAspectRatioType())) {
                    tc.takeSurface.ctrl.runTransitionAnimation();
                }

                tc.sectionGuide.ctrl.set(tc.tm.getSectionLayoutIndex());

                cancelCameraTimer();

                tc.bus.post(tc.vm.getCameraMode());
            }
        });
    }

    public void switchAspectRatio() {
        // Ignored unless the camera is ready to shoot. The event sent is named for the ratio being
        // left.
        if (model.isReadyToShot()) {
            final AspectRatioType curAspectRatio = tc.tm.getRawAspectRatioType();
            tc.sendEvent(curAspectRatio.nstat);

            final AspectRatioType newAspectRatio = curAspectRatio.next();
            // This stays false when next() goes to a lower ordinal, for example when it wraps back
            // to the first ratio.
            aspectRatioIncreasing = (newAspectRatio.ordinal() > curAspectRatio.ordinal());

            runActionAfterCheckingAlert(new Runnable() {
                @Override
                public void run() {
                    if (!changeAspectRatio(curAspectRatio, newAspectRatio)) {
                        tc.fx2Ctrl.updateOutFocusUI(true);
                    }
                }
            });
        }
    }

    /**
     * @param oldType
     * @param newType
     * @return true if the camera is reopened
     */
    public boolean changeAspectRatio(AspectRatioType oldType, AspectRatioType newType) {
        // The ratio is always stored when it changes. The camera reopens, with the same id, only
        // if the device has a full mode, either raw type is full, and either effective type is
        // full. Otherwise false is returned so the caller updates the UI itself.
        if (oldType != newType && model.isReadyToShot()) {
            AspectRatioType oldEffAspectRatioType = tc.tm.setAspectRatioType(newType);
            if (model.hasFull() && (oldType.isFull() || (newType != null && newType.isFull())) && (oldEffAspectRatioType.isFull() || tc.tm.getEffAspectRatioType().isFull())) {
                open(model.getCurCameraId(), true);
                focusCtrl.clear();
                return true;
            }
        }
        return false;
    }

    public boolean changeAspectRatio(AspectRatioType oldType, AspectRatioType oldEffType, AspectRatioType newType, AspectRatioType newEffType) {
        // Same rule as the two-argument form, but the raw and effective types are both given. A
        // change in either one counts.
        if ((oldType != newType || oldEffType != newEffType) && model.isReadyToShot()) {
            tc.tm.setAspectRatioType(newType, oldEffType);
            if (model.hasFull() && (oldType.isFull() || (newType != null && newType.isFull())) && (oldEffType.isFull() || newEffType.isFull())) {
                open(model.getCurCameraId(), true);
                focusCtrl.clear();
                return true;
            }
        }
        return false;
    }

    /**
     * Posts the new effective ratio on the bus. Moving into or out of full mode disables the UI
     * for DELAY_FOR_FULL_MODE, then enables it again and updates the section guide to the raw
     * ratio.
     */
    @Override
    public void onSurfaceAspectRatioChanged(AspectRatioType oldAspectRatioType) {

        AspectRatioType newAspectRatio = tc.tm.getEffAspectRatioType();
        boolean fullModeTransition = newAspectRatio.isFull() || (oldAspectRatioType != null && oldAspectRatioType.isFull());

        tc.bus.post(new CaptureRectStatus.Ratio(newAspectRatio));

        if (fullModeTransition) {
            model.setFullScreenTransition(true);
            view.updateUI(false);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    model.setFullScreenTransition(false);
                    view.updateUI(true);

                    sectionCtrl.setAspectRatio(tc.tm.getRawAspectRatioType().getRatioValue());
                }

            }, DELAY_FOR_FULL_MODE);
        } else {
            view.updateUI(true);
        }
    }

    public void onPictureSavedExternal(boolean result, SavedImageInfo info) {

        // When the launch type must hand the result back, a saved picture goes to the caller as
        // the "savedImage" extra and the activity finishes.
        if (result) {
            if (cp.getCameraLaunchType().needToTransferCameraShotResult) {
                Intent intent = new Intent();
                intent.putExtra("savedImage", info);
                owner.setResult(Activity.RESULT_OK, intent);
                owner.finish();
                return;
            }
        } else if (cp.getCameraLaunchType().needToTransferCameraShotResult || cp.isCaptureRequestedFromExternalApp()) {
            owner.finish();
            return;
        }

        // Reached only when the screen stays open. The guide resets either way, and the album is
        // told about the picture only on success.
        sectionCtrl.resetGuideInfo();

        if (result) {
            tc.albumCtrl.onPictureAdded(info);
        }
    }

    public boolean processOnKeyDown(int keyCode, KeyEvent event) {
        // Returns true for keys it handles; any other key yields false so the default handling
        // still runs.
        boolean result = true;

        if (AppConfig.isDebug()) {
            LOG.debug("processOnKeyDown - code : " + keyCode + ", event : " + event);
        }

        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            // Volume keys shoot on key down. In video mode the VolumeEvent trigger stops
            // auto-repeat from toggling the recording again and again.
            fireShutter();
            break;
        case KeyEvent.KEYCODE_CAMERA:
            // the shutter is fired on key up
            break;
        case KeyEvent.KEYCODE_SPACE:
        case KeyEvent.KEYCODE_FOCUS:
            // Autofocus only on the first press, not on auto-repeat.
            if (event.getRepeatCount() == 0) {
                runAutoFocus(false, null);
            }
            break;
        case KeyEvent.KEYCODE_CAPS_LOCK:
        // Caps Lock and Scroll Lock also act as zoom keys.
        case KeyEvent.KEYCODE_ZOOM_IN:
            tc.sendEvent("keydown");
            doZoomIn();
            break;
        case KeyEvent.KEYCODE_SCROLL_LOCK:
        case KeyEvent.KEYCODE_ZOOM_OUT:
            tc.sendEvent("keydown");
            doZoomOut();
            break;
        default:
            result = false;
            break;
        }

        return result;
    }

    private void fireShutter() {
        // The shutter is ignored while the section guide or the sticker settings are open.
        if (tc.vm.sectionGuideOpened.getValue() || tc.vm.stickerSettingOpened) {
            return;
        }
        if (!tc.vm.getCameraMode().isVideo()) {
            runShot();
        } else {
            volumeEvent.runRecord();
        }
    }

    public boolean processOnKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;

        if (AppConfig.isDebug()) {
            LOG.debug("processOnKeyUp - code : " + keyCode + ", event : " + event);
        }

        switch (keyCode) {
        case KeyEvent.KEYCODE_ZOOM_IN:
        case KeyEvent.KEYCODE_ZOOM_OUT:
            // A zoom key release stops the zoom that its key down started.
            model.stopZoom();
            break;
        case KeyEvent.KEYCODE_CAMERA:
            // The camera key shoots on release, then falls through so the volume trigger is
            // cleared as well.
            fireShutter();
            // falls through
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            volumeEvent.clear();
            break;
        default:
            result = false;
            break;
        }
        return result;
    }

    private class VolumeEvent {

        /**
         * Set by runRecord and cleared on key up, which allows one record toggle per press.
         */
        private boolean trigger;

        void clear() {
            trigger = false;
        }

        private void runRecord() {
            // The record toggle needs video mode, no trigger from this press, an enabled record
            // button and no save in progress. RepeatedTapPreventor wraps the toggle.
            if (tc.vm.getCameraMode().isVideo() && !trigger && tc.bottomMainMenu.recordBtn.isEnabled() && !tc.videoModel.isSaveRequest()) {
                trigger = true;
                RepeatedTapPreventor.apply(new Action0() {
                    public void call() {
                        tc.videoCtrl.toggleRecord();
                    }
                });
            }
        }
    }

    private void sendNClick() {

        // Statistics for a photo shot: the filter name is sent only when it isn't ORIGINAL, along
        // with the ratio, camera facing and sticker id.
        NStatSaveHelper.Builder builder = new NStatSaveHelper.Builder(NStatSaveHelper.Type.PHOTO);
        // set filter
        FilterModel filter = tc.statePref.getLiveFilterType();
        if (filter != FilterModel.ORIGINAL) {
            builder.setFilter(filter.getNStatName());
        }
        // set ratio
        builder.setRatio(tc.tm.curMode.getAspectRatioType().nstatShot);
        // set face front
        builder.setIsFaceFront(tc.cm.isFacingFront());
        // set sticker
        builder.setStickerId(tc.vm.liveState.stickerId);

        // A single-section guide is logged as a plain camera tap and a multi-section one as a
        // collage tap. The last shot and earlier split shots use different button names.
        NStatHelper.sendEvent(tc.cp.getEditMode(),
                guideInfo.isSingleSection() ? "cmr_tap" : "clg_tap",
                guideInfo.isLastShot() ? "shutterbutton" : "splitshutterbutton",
                builder.build().getGdid());
    }

    public void runShot() {
        // Video mode, or a camera that isn't ready, makes this a no-op, so no statistics are sent
        // either.
        if (tc.vm.getCameraMode().isVideo() || !model.isReadyToShot()) {
            return;
        }
        sendNClick();

        tc.bottomMainMenu.runShutterAni();
        tc.topSettingsPopup.ctrl.close();

        TimerType timerType = tc.statePref.getTimerType();
        // If a countdown is already running, the press skips the timer: takePictureWithTimer
        // cancels the countdown and shoots right away.
        if (getTimerRemainedTime() >= 0) {
            timerType = TimerType.SEC_OFF;
        }
        // use timer?
        takePictureWithTimer(timerType);
    }

    /**
     * Records the new orientation on the view model, posts it on the bus and passes the raw value
     * to the renderer.
     */
    @Override
    public void onOrientationChanged(int orientation) {
        Orientation ori = Orientation.getOrientation(orientation);
        tc.vm.orientation = ori;
        tc.bus.post(ori);

        renderCtrl.onOrientationChanged(orientation);
    }

    public void onResume() {
        orientationHelper.enable();
        focusCancellingSensor.register();
    }

    public void onPause() {
        // An unfinished capture is taken off the model's saving count before pausing.
        if (model.isCaptureInProgress()) {
            model.decreaseSavingImage();
        }

        cancelTimer();

        orientationHelper.disable();

        // Pending state preferences are written out so nothing is lost while the screen is paused.
        CameraStatePreferenceAsyncImpl.instance().sync();

        focusCancellingSensor.unregister();
    }

    /**
     * @param zeroBasedExposure
     */
    public void setZeroBasedExposure(int zeroBasedExposure) {
        // The exposure control is shown first, so changes made by code are visible too.
        overlayCtrl.showExposureControl();
        model.setZeroBasedExposure(zeroBasedExposure);
    }

    /**
     * Pending timer, auto-switch and re-enable messages are removed so none fires after the view
     * is gone.
     */
    @Override
    public void onDestroyView() {
        focusCtrl.release();
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        model.onDestroy();
        super.onDestroy();
    }

    public void setSurfaceReady(boolean surfaceReadyFlag) {
        // If the surface comes back while the preview is already marked ready, the camera reopens
        // with the same id as a non-switching open.
        model.setSurfaceReady(surfaceReadyFlag);
        if (surfaceReadyFlag && model.isReadyToPreview()) {
            LOG.warn("=== preview is already ready but need to reopen camera ===");
            open(model.getCurCameraId(), false);
        }
    }

    /**
     * @param timerType
     */
    private void takePictureWithTimer(TimerType timerType) {
        // Popups close and any old countdown stops before the new request starts.
        view.hideAllPopup();

        cancelCameraTimer();

        // Test mode always skips the timer.
        if (timerType == TimerType.SEC_OFF || model.isTestMode()) {
            takePictureWithFocus();
        } else {
            runTimer(timerType);
        }
    }

    /**
     * @param timerType
     */
    private void runTimer(TimerType timerType) {
        // Starts a countdown from the timer's seconds. handleTimer shows the first value at once
        // and schedules the next tick.
        setTimerRemainedTime(timerType.second);
        handleTimer();
    }

    private void cancelCameraTimer() {
        // Stops only the countdown and its text animation. cancelTimer also clears the section
        // guide's interval shot.
        tc.takeSurface.cancelTimerTextAnimation();
        setTimerRemainedTime(INVALID_TIME);
        handler.removeMessages(MSG_TIMER);
    }

    public void cancelTimer() {
        cancelCameraTimer();

        sectionCtrl.clearIntervalShotAndUpdate();
    }

    boolean ableToShowFocusUI() {
        // Sticker mode always hides the focus indicator.
        if (tc.vm.isStickerMode()) {
            return false;
        }
        return autoFocusMovingEnabled;
    }

    boolean ableToShowAutoFocusUI(boolean manual) {
        // Automatic focus feedback is hidden in video mode; manual focus always shows.
        return manual || tc.vm.getCameraMode() != ViewModel.CameraMode.VIDEO;
    }

    /**
     * Continuous-focus callback: movement shows focus UI with no point, and a stop is handled as a
     * successful non-manual focus.
     */
    @Override
    public void onAutoFocusMoving(boolean moving) {
        if (AppConfig.isDebug()) {
            LOG.info(String.format("=== onAutoFocusMoving (moving = %s, ableToShowFocusUI = %s, thread = %s)",
                    moving, ableToShowFocusUI(), Thread.currentThread().getName()));
        }

        if (model.canAutoFocus()) {
            if (moving) {
                focusCtrl.autoFocus(null, false);
            } else {
                runFocusedAction(true, false);
            }
        }
    }

    private void runFocusedAction(boolean success, boolean manual) {
        // The indicator updates only when focus UI is allowed. The status always becomes FOCUSED.
        if (model.canAutoFocus() && ableToShowFocusUI() && ableToShowAutoFocusUI(manual)) {
            focusCtrl.onAutoFocus(success, manual);
        }

        model.setFocusStatus(CameraModel.FocusStatus.FOCUSED);
        // A reserved shot is taken now. Otherwise the focus-cancelling sensor is started, and it
        // can later call onFocusCanceled.
        if (!model.isTakePictureReserved()) {
            focusCancellingSensor.run();
        } else {
            takePictureOnly();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see jp.quatenex.linecamera.android.shooting.model.OnZoomChangedListener#onZoomChanged(int, int)
     */
    @Override
    public void onZoomChanged(int zoom, int zoomRatio) {
        // Debounce: each zoom change restarts the 500 ms wait. Zooming at 0 ms and at 300 ms
        // brings focus UI back at 800 ms.
        setAutoFocusMovingEnabled(false);
        focusCtrl.clear();

        handler.removeMessages(MSG_RESET_AUTO_FOCUS_MOVING_ENABLED);
        handler.sendEmptyMessageDelayed(MSG_RESET_AUTO_FOCUS_MOVING_ENABLED, DELAY_FOR_FULL_MODE);
    }

    /**
     * @param autoFocusMovingEnabled
     *            the autoFocusMovingEnabled to set
     */
    private void setAutoFocusMovingEnabled(boolean autoFocusMovingEnabled) {
        this.autoFocusMovingEnabled = autoFocusMovingEnabled;
    }

    /**
     * The sensor's callback marks the model unfocused and asks for a new focus.
     */
    @Override
    public void onFocusCanceled() {
        model.setFocused(false);
        refreshFocus();
    }

    public void refreshFocus() {
        // Skipped while the preview isn't ready or a shot is reserved, so a reserved shot's focus
        // isn't disturbed.
        if (!model.isReadyToPreview() || model.isTakePictureReserved()) {
            LOG.warn("ignore onFocusCacneled since take reserved!!");
            return;
        }
        LOG.info("==== refreshFocus ====");
        focusCtrl.clear();
        model.refreshFocus();
        // Without continuous focus, a non-manual autofocus runs at the out-of-focus view's centre,
        // but only once that view is initialised.
        if (!model.isContinuousFocusSupported() && fx2Ctrl.isOutFocusViewInited()) {
            runAutoFocus(false, fx2Ctrl.getGlobalFocusCenter());
        }
    }

    @Override
    public FocusCtrl getFocusCtrl() {
        return focusCtrl;
    }

    /**
     * A drag starts: the model and the live effect are marked as touched, old focus UI is cleared,
     * and the focus centre follows the raw touch point.
     */
    @Override
    public void onBeginFocusScrolling(MotionEvent e) {
        model.setTouching(true);
        focusCtrl.clear();
        PointF point = GraphicUtils.eventToRawPointF(e);
        focusCtrl.setGlobalFocusCenter(point);

        focusDraggingChecker.handleOnBeginScrolling();

        fx2Ctrl.setTouching(true);
    }

    @Override
    public void onFocusScrolling(MotionEvent e) {
        focusCtrl.setGlobalFocusCenter(GraphicUtils.eventToRawPointF(e));
    }

    @Override
    public PointF getFocusCenter() {
        return focusCtrl.getGlobalFocusCenter();
    }

    /**
     * Touch flags are cleared and the indicator redrawn. Focus itself starts through
     * onFocusCenterChanged.
     */
    @Override
    public void onEndFocusScrolling() {
        model.setTouching(false);
        fx2Ctrl.setTouching(false);
        focusDraggingChecker.handleOnEndScrolling();
        focusCtrl.invalidate();
    }

    /**
     * A centre reached by movement is treated as non-manual, any other change as manual.
     */
    @Override
    public void onFocusCenterChanged(boolean byMovement) {
        runAutoFocus(!byMovement, focusCtrl.getGlobalFocusCenter());
    }

    private final class OnAutoFocusListener implements Camera.AutoFocusCallback {

        /**
         * Makes the callback act once per focus request; later calls only log a warning.
         */
        private boolean consumed = false;
        private boolean manualFocus = false;

        public OnAutoFocusListener(boolean manualFocus) {
            this.manualFocus = manualFocus;
        }

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (consumed) {
                LOG.warn("== onAutoFocus is already consumed");
                return;
            }

            consumed = true;
            if (AppConfig.isDebug()) {
                LOG.info(String.format("=== runAutoFocus.onAutoFocus at thread(= %s), success (%s)", Thread.currentThread().getName(), success));
            }

            // With continuous focus supported, a non-manual focus always counts as successful.
            if (!manualFocus && model.isContinuousFocusSupported()) {
                success = true;
            }
            runFocusedAction(success, manualFocus);
        }
    }

    private final class OpenCommand extends SafeRunnable {
        private final SurfaceHolder holder;
        private final int cameraId;
        private final boolean switching;

        private OpenCommand(SurfaceHolder holder, int cameraId, boolean switching) {
            this.holder = holder;
            this.cameraId = cameraId;
            this.switching = switching;
        }

        /**
         * Runs on the model's handler. If permission isn't yet granted, it records the denial,
         * marks the dialog as shown and blocks on a new latch until the answer or release counts
         * it down.
         */
        @Override
        protected void runSafely() throws Exception {
            Exception error = null;
            try {
                if (!model.isShowPermissionDialog()) {
                    if (!PermissionHelper.checkPermission(PermissionHelper.Entry.CAMERA, tc.fragment)) {
                        model.setCameraPermission(false);
                        model.setShowPermissionDialog(true);

                        // wait until the user answers the permission dialog
                        permissionLatch = new CountDownLatch(1);
                        permissionLatch.await();
                    } else {
                        model.setCameraPermission(true);
                    }
                } else {
                    // A dialog is already showing: it waits on the latch that open created.
                    permissionLatch.await();
                }

                // If permission is still missing after waiting, a CancelledException is thrown,
                // and the UI step only logs it.
                if (!model.hasCameraPermission()) {
                    LOG.warn("== hasCameraPermission failed ==");
                    throw new CancelledException();
                }

                model.open(holder, cameraId, switching);
            } catch (final Exception e) {
                error = e;
            } finally {
                // The finally block always hands the outcome to MainHandler, whether the open
                // worked or threw.
                final Exception finalError = error;
                MainHandler.handler.post(new Runnable() {
                    public void run() {

                        try {
                            view.stopLoadingAnimation();
                            // Success is judged by isReadyToPreview, not by whether an exception
                            // happened. Any failure other than cancellation is logged to NeloLog
                            // and reported as fatal.
                            if (!model.isReadyToPreview()) {
                                if (finalError instanceof CancelledException) {
                                    LOG.warn("== cancelled ==");
                                } else {
                                    NeloLog.error(finalError, ErrorCode.CAMERA_CONNECTION_FAILED.toString(), "camera connection failed");
                                    listener.onFatalCameraException(finalError);
                                }
                            } else {
                                tc.albumCtrl.updatePreview();
                                overlayCtrl.refresh();
                                view.onCameraOpened();
                                view.updateUI(true);
                                tc.liveFilter.ctrl.onOpened();
                                // The out-of-focus UI is refreshed only when the sticker popup
                                // isn't showing.
                                if (!tc.vm.getPopupType().isSticker()) {
                                    fx2Ctrl.updateOutFocusUI(true);
                                }
                            }
                        } catch (Exception e) {
                            LOG.warn(e);
                        }
                    }
                });
            }
        }
    }

    /**
     * @param autoSwitchMode
     */
    public static void setAutoSwitchMode(boolean autoSwitchMode) {
        CameraCtrl.autoSwitchMode = autoSwitchMode;
    }

    /**
     * Otto bus subscriber. Without face detection, automatic blur turns off. In auto-switch mode
     * every ready preview schedules another switch one second later, so switching keeps going.
     */
    @Subscribe
    public void onReadyToPreview(CameraModelIntf.ReadyToPreviewStatus s) {
        if (model.isReadyToPreview()) {
            if (!model.faceDetectionSupported.getValue() && tc.fx2Param.op.getBlurType().isAuto()) {
                tc.fx2Param.op.setBlurType(BlurType.OFF);
            }
            if (autoSwitchMode) {
                handler.sendEmptyMessageDelayed(MSG_AUTO_SWITCH, TIMER_INTERVAL);
            }

            // Without continuous focus, an initial focus is started here.
            if (model.isContinuousFocusSupported() == false) {
                refreshFocus();
            }

        }
        focusCtrl.invalidate();
    }

    /**
     * @param autoShotMode
     */
    public static void setAutoShotMode(boolean autoShotMode) {
        CameraCtrl.autoShotMode = autoShotMode;
    }

    /**
     * Refreshes button states. In auto-shot mode, after the first shot, the next shot is posted to
     * the handler rather than run inside this event.
     */
    @Subscribe
    public void onReadyToShot(CameraModelIntf.ReadyToShotStatus s) {
        view.updateBtnEnabled();
        if (autoShotMode && takenOnce) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    runShot();
                }
            });
        }
    }

    public void runActionAfterCheckingAlert(final Runnable action) {
        // During a section shot the countdown is cancelled and an alert is shown, and the action
        // runs only if the positive button is pressed. Otherwise it runs at once.
        if (tc.sectionGuide.ctrl.isShotInProgress()) {
            cancelTimer();
            CustomAlertDialog.show(owner, R.string.alert_section_shot_in_progress,
                    R.string.alert_cancel_message_positive, R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                action.run();
                            }
                        }
                    }, null);
        } else {
            action.run();
        }
    }

}
