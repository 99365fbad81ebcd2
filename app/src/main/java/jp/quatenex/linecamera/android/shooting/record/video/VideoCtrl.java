/*
 * Drives video recording on the camera screen: it moves the shared VideoModel between idle,
 * recording and paused, and builds a fresh encoder and audio recorder for each recorded slice. The
 * renderer is handed this controller at construction and calls its ScreenEncoder methods, which
 * forward each frame to the current slice's encoder and feed the elapsed time back so recording
 * auto-saves at the maximum duration. Status changes, except the one in cancelForce, go through
 * setStatus, which updates the model, the view model type and the event bus together. Clips are
 * removed in two steps: the first back press selects the last clip, the second removes it.
 */
package jp.quatenex.linecamera.android.shooting.record.video;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import com.linecorp.b612.android.filter.oasis.filter.FilterOasisScreenDisplayFilter;

import java.nio.FloatBuffer;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.attribute.BackPressable;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.nstat.NStatSaveHelper;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.util.PermissionHelper;
import jp.quatenex.linecamera.android.common.util.StorageUtil;
import jp.quatenex.linecamera.android.edit.filter.FilterModel;
import jp.quatenex.linecamera.android.shooting.controller.BaseCtrl;
import jp.quatenex.linecamera.android.shooting.controller.TakeCtrl;
import jp.quatenex.linecamera.android.shooting.model.AspectRatioType;
import jp.quatenex.linecamera.android.shooting.model.TakeViewModelType;
import jp.quatenex.linecamera.android.shooting.record.audio.AudioRecorder;
import jp.quatenex.linecamera.android.shooting.record.model.Const;
import jp.quatenex.linecamera.android.shooting.record.model.RecordStatus;
import jp.quatenex.linecamera.android.shooting.record.model.VideoClip;
import jp.quatenex.linecamera.android.shooting.record.model.VideoError;
import jp.quatenex.linecamera.android.shooting.record.model.VideoModel;
import jp.quatenex.linecamera.android.shooting.record.video.encoder.FFmpegScreenEncoder;
import jp.quatenex.linecamera.android.shooting.record.video.encoder.MediaCodecScreenEncoder;
import jp.quatenex.linecamera.android.shooting.record.video.encoder.ScreenEncoder;
import jp.quatenex.linecamera.android.shooting.record.video.encoder.WindowSurface;

public class VideoCtrl extends BaseCtrl implements BackPressable, ScreenEncoder {

    private static final LogObject LOG = new LogObject("LCVideo (VideoCtrl)");

    /**
     * Fixed at construction from the SDK level; when false, toggleRecord and setStatus do nothing
     * and the renderer is never given this controller.
     */
    private final boolean isVideoEnable;

    private final VideoModel videoModel;

    /**
     * Replaced on every makeNewSlice and null until the first one runs, so the ScreenEncoder
     * forwarding methods need a slice to have been made first.
     */
    private ScreenEncoder screenEncoder;

    private AudioRecorder audioRecorder;

    public VideoCtrl(TakeCtrl tc) {
        super(tc);
        this.isVideoEnable = isVideoRecordSupported();
        this.videoModel = tc.videoModel;
        // Save request and cancel flags are cleared here, and only here, before any recording; a
        // cancel set by cancelForce stays set until a new controller is built.
        if (isVideoEnable) {
            tc.videoModel.setSaveRequest(false);
            tc.videoModel.setIsCancel(false);
            tc.renderCtrl.getRenderer().setVideoCtrl(this);
        }
    }

    private void sendEvent(String itemCode) {
        NStatHelper.sendEvent(tc.cp.getEditMode(), "vdo_tap", itemCode);
    }

    private void sendEvent(String itemCode, String gdid) {
        NStatHelper.sendEvent(tc.cp.getEditMode(), "vdo_tap", itemCode, gdid);
    }

    ///////////////////////////////////////////////////
    // Record
    public void toggleRecord() {
        if (isVideoEnable) {
            // Pressing while recording pauses rather than stops, and pressing while paused starts
            // a new slice without sending an event.
            switch (videoModel.getRecordStatus()) {
            case IDLE:
                sendEvent("takebuttonstart");
                startRecord();
                break;
            case RECODING:
                sendEvent("takebuttonstop");
                pauseRecord();
                break;
            case PAUSED:
                resumeRecord();
                break;
            }
        }
    }

    public void startRecord() {
        //check storage
        if(!StorageUtil.isEnoughRecord()) {
            new CustomAlertDialog.Builder(tc.owner)
            .contentText(R.string.video_share_save_lack_of_storage)
            .positiveText(R.string.ok)
            .positiveStyle(StyleGuide.RED)
            .show();
        } else {
            LOG.debug("start");
            // Reset happens before the first slice, which is why makeNewSlice(true) skips addClip.
            videoModel.reset();
            makeNewSlice(true);
        }
    }

    private boolean checkRecordingPermission() {
        int result = tc.owner.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO);
        
        return result == PackageManager.PERMISSION_GRANTED;
    }
    
    public void makeNewSlice(boolean firstStart) {
        // The permission request happens at most once per model because the flag is set before
        // asking; if it is not granted, this returns without starting a slice, and a later call
        // skips the request and goes on with audio disabled below.
        if (!videoModel.isDisableAudio() && !videoModel.isCheckDoneAudioPermission()) {
            videoModel.setCheckDoneAudioPermission(true);
            if (!PermissionHelper.checkPermission(PermissionHelper.Entry.VIDEO_RECORD
                    , tc.fragment)) {
                return;
            }
        }

        if (!firstStart) {
            videoModel.addClip();
        }
        // Encoder choice by SDK level: 18 and above use MediaCodec, 16 and 17 use FFmpeg (the same
        // range isFFMpegRecord reports), and anything older throws.
        if (Build.VERSION.SDK_INT >= 18) {
            screenEncoder = new MediaCodecScreenEncoder(videoModel);
        } else if (Build.VERSION.SDK_INT >= 16) {
            screenEncoder = new FFmpegScreenEncoder(videoModel);
        } else {
            throw new RuntimeException("unsupported version");
        }
        
        // Audio is turned off in the model before AudioRecorder is built from it, so a slice
        // without RECORD_AUDIO records video only.
        if(!checkRecordingPermission()) {
            videoModel.setDisableAudio(true);
        }
        audioRecorder = new AudioRecorder(videoModel);
        audioRecorder.init();
        // START marks the very first slice, PREPARE a slice resumed after a pause.
        setStatus(firstStart ? RecordStatus.START : RecordStatus.PREPARE);
    }

    public void save() {
        setStatus(RecordStatus.SAVE);
        sendEventSave();
    }

    public void sendEventSave() {
        NStatSaveHelper.Builder builder = new NStatSaveHelper.Builder(NStatSaveHelper.Type.RECORD);
        FilterModel filter = tc.statePref.getLiveFilterType();
        if (filter != FilterModel.ORIGINAL) {
            builder.setFilter(filter.getNStatName());
        }
        AspectRatioType ratioType = tc.tm.videoMode.getAspectRatioType();  
        // Full-screen ratios are reported as "916"; every other ratio uses its own nstatShot
        // value.
        builder.setRatio((ratioType.isFull()) ? "916" : ratioType.nstatShot);
        builder.setIsFaceFront(tc.cm.isFacingFront());
        builder.setStickerId(tc.vm.liveState.stickerId);
        builder.setVideoTime(tc.videoModel.getVideoTime());
        // The gdid from the built save statistics is attached to the completion event.
        sendEvent("takecomplete", builder.build().getGdid());
    }

    public void pauseRecord() {
        // Guarded so a second press while a pause is pending, or after pausing, posts nothing.
        if (videoModel.isRecordStarted() && !videoModel.isPaused()) {
            LOG.debug("pause");
            setStatus(RecordStatus.PAUSE_REQUEST);
        }
    }
    
    public void resumeRecord() {
        LOG.debug("resume");
        videoModel.setIsSelected(false);
        makeNewSlice(false);
    }

    /**
     * With removeAll false: a selected clip is removed, or the whole recording cancelled if it is
     * the only clip; with none selected but clips present, the last clip becomes selected.
     * Otherwise everything is cancelled. Example: three clips, two calls leave two clips.
     */
    public void cancelRecord(boolean removeAll) {
        if (videoModel.isRecordStarted()) {
            if (removeAll == false) {
                if (videoModel.isSelected()) {
                    sendEvent("takesectionresetok");
                    LOG.debug("remove selected clip");
                    videoModel.setIsSelected(false);
                    if (videoModel.getClipList().size() == 1) {
                        setStatus(RecordStatus.CANCEL);
                    } else {
                        videoModel.removeLastClip();
                        tc.bus.post(VideoClip.REMOVED);
                    }
                    return;
                } else if (videoModel.getClipList().size() != 0) {
                    sendEvent("takesectionreset");
                    LOG.debug("select clip");
                    videoModel.setIsSelected(true);
                    tc.bus.post(VideoClip.SELECTED);
                    return;
                }
            }
            LOG.debug("record cancel");
            setStatus(RecordStatus.CANCEL);
        }
    }

    /**
     * Skips setStatus and writes IDLE straight to the model, then sets the cancel flag, which
     * afterwards blocks setStatus and start.
     */
    public void cancelForce() {
        tc.vm.takeViewModelType = TakeViewModelType.VIDEO_PRERECORD;
        videoModel.setRecordStatus(RecordStatus.IDLE);
        videoModel.reset();
        videoModel.setIsCancel(true);
    }

    ///////////////////////////////////////////////////
    // RecordStatus
    public void start() {
        // A cancelled model neither starts audio nor advances to READY.
        if (!videoModel.isCancel()) {
            audioRecorder.start();
            videoModel.setBeginTime(System.currentTimeMillis());
            setStatus(RecordStatus.READY);
        }
    }

    public void setStatus(RecordStatus recordStatus) {
        if (isVideoEnable && !videoModel.isCancel()) {
            RecordStatus oldStatus = videoModel.getRecordStatus();
            // Repeating the current status is ignored, so the bus never sees the same status twice
            // in a row; FINISH also queues the model on the muxer and opens the end screen.
            if (oldStatus != recordStatus) {
                videoModel.setRecordStatus(recordStatus);
                TakeViewModelType.transitRecordStatus(tc.vm, recordStatus);
                tc.bus.post(recordStatus);
                if (recordStatus == RecordStatus.FINISH) {
                    MuxerCtrl.getInstance().addTask(videoModel);
                    tc.owner.initVideoEndFragment(videoModel);
                }
            }
        }
    }

    public void updateVideoTime(long videoTime) {
        videoModel.setRecordTime(videoTime);
        // auto-save once the recording reaches 15 seconds
        if (videoModel.getVideoTime() >= Const.MAX_DURATION) {
            setStatus(RecordStatus.AUTO_SAVE);
        }
    }

    ///////////////////////////////////////////////////
    // Utility
    public boolean isReady() {
        // Depends on audioRecorder, which exists only after makeNewSlice has run.
        return audioRecorder.isReady();
    }

    public VideoModel getVideoModel() {
        return videoModel;
    }

    /**
     * The IDLE change is dropped when the model is cancelled, but the error is still posted to the
     * bus.
     */
    public void error() {
        setStatus(RecordStatus.IDLE);
        tc.bus.post(VideoError.ERROR);
    }

    ///////////////////////////////////////////////////
    // ScreenEncoder
    @Override
    public void startVideoEncoding(WindowSurface displaySurface, int videoStrideWidth,
            int videoStrideHeight) {
        screenEncoder.startVideoEncoding(displaySurface, videoStrideWidth, videoStrideHeight);
    }

    @Override
    public void processVideoEncoding(int textureId, FilterOasisScreenDisplayFilter screenDisplay,
            FloatBuffer videoCubeBuffer, FloatBuffer videoTextureBuffer, long videoTime) {
        screenEncoder.processVideoEncoding(textureId, screenDisplay, videoCubeBuffer,
                videoTextureBuffer, videoTime);
        // Time is updated after the frame is encoded, and this is what triggers the auto-save
        // check on every frame.
        updateVideoTime(videoTime);
    }

    /**
     * Ends the clip at the given time and stops audio; the video encoder is ended separately
     * through endVideoEncoding.
     */
    public void stop(long videoTime) {
        videoModel.stopClip(videoTime);
        audioRecorder.stop();
    }

    @Override
    public void endVideoEncoding() {
        screenEncoder.endVideoEncoding();
    }

    public static boolean isVideoRecordSupported() {
        if (Build.VERSION.SDK_INT >= 16) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isFFMpegRecord() {
        if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 18) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onBackPressed() {
        // While recording, back pauses; while paused, it goes through the select-then-remove clip
        // logic; either way the press is consumed, and it is passed on only before recording
        // starts.
        if (videoModel.isRecordStarted()) {
            if (videoModel.isPaused() == false) {
                pauseRecord();
            }
            else {
                cancelRecord(false);
            }
            return true;
        }
        return false;
    }

}
