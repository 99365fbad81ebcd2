package jp.quatenex.linecamera.android.shooting.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.linecorp.b612.android.filter.oasis.filter.FilterOasisScreenDisplayFilter;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.CameraActivity;
import jp.quatenex.linecamera.android.activity.param.CameraParam;
import jp.quatenex.linecamera.android.common.model.CameraLaunchType;
import jp.quatenex.linecamera.android.share.Fragment.VideoSaveFragment;
import jp.quatenex.linecamera.android.shooting.controller.TakeCtrl;
import jp.quatenex.linecamera.android.shooting.record.model.RecordStatus;
import jp.quatenex.linecamera.android.shooting.record.model.VideoClip;
import jp.quatenex.linecamera.android.shooting.record.model.VideoModel;
import jp.quatenex.linecamera.android.shooting.record.video.MuxerCtrl;
import jp.quatenex.linecamera.android.shooting.record.video.encoder.EglCore;
import jp.quatenex.linecamera.android.shooting.record.video.encoder.WindowSurface;

/**
 * The camera's video mode from the record button to the save screen. The GL renderer is not
 * rebuilt here, so the test makes the renderer's calls to VideoCtrl itself (start encoding once a
 * clip is set up, a frame at a time, end and stop when a pause or save is asked for).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoRecordTest {

    private CameraActivity activity;
    private TakeCtrl tc;
    private final List<Object> posted = new ArrayList<Object>();
    private final WindowSurface display = new WindowSurface(new EglCore(null, EglCore.FLAG_RECORDABLE), null, false);
    private final FloatBuffer quad = FloatBuffer.allocate(8);

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // 1 GB free, so the storage check lets recording start.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
        // A microphone that delivers its samples in real time (44.1 kHz) and silence.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                SystemClock.sleep(Math.max(1, sizeInShorts / 44));
                return sizeInShorts;
            }
        });
        Intent intent = new Intent(app, CameraActivity.class);
        intent.putExtra("camera", new CameraParam.Builder().cameraLaunchType(CameraLaunchType.ROOT).build());
        activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        tc = ReflectionHelpers.getField(activity.getCameraFragment(), "tc");
        tc.bus.register(this);
        tc.bottomMainMenu.bottomSwitchBtn.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        MuxerCtrl.getInstance().cancel();
        ShadowAudioRecord.clearSource();
    }

    @Subscribe
    public void onStatus(RecordStatus status) {
        posted.add(status);
    }

    @Subscribe
    public void onClip(VideoClip clip) {
        posted.add(clip);
    }

    @Test
    public void recordPauseResumeBackAndStopAt15s() {
        assertTrue(tc.vm.getCameraMode().isVideo());

        tc.bottomMainMenu.recordBtn.performClick();
        assertEquals(RecordStatus.START, tc.videoModel.getRecordStatus());
        recordClip(0, 1000);
        tc.bottomMainMenu.recordBtn.performClick();
        assertEquals(RecordStatus.PAUSE_REQUEST, tc.videoModel.getRecordStatus());
        endClip(1000);
        assertTrue(tc.videoModel.getTempVideoClipFile().exists());
        assertTrue(tc.videoModel.getTempAudioClipFile().length() > 0);

        // Resume: a second clip.
        tc.bottomMainMenu.recordBtn.performClick();
        assertEquals(RecordStatus.PREPARE, tc.videoModel.getRecordStatus());
        recordClip(0, 500);
        activity.onBackPressed();
        assertEquals(RecordStatus.PAUSE_REQUEST, tc.videoModel.getRecordStatus());
        endClip(500);
        assertEquals(2, tc.videoModel.getClipList().size());

        // Back selects the last clip, back again removes it.
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals(1, tc.videoModel.getClipList().size());
        assertTrue(posted.contains(VideoClip.SELECTED));
        assertTrue(posted.contains(VideoClip.REMOVED));

        // Recording on stops itself once the clips reach 15 s.
        tc.bottomMainMenu.recordBtn.performClick();
        recordClip(0, 13000);
        assertEquals(RecordStatus.RECODING, tc.videoModel.getRecordStatus());
        recordClip(13000, 14000);
        assertEquals(RecordStatus.AUTO_SAVE, tc.videoModel.getRecordStatus());
        assertFalse(posted.contains(RecordStatus.CANCEL));
        tc.videoCtrl.endVideoEncoding();
        tc.videoCtrl.stop(tc.videoModel.getBeginTime() + 14000);
    }

    @Test
    public void saveHandsTheRecordingToTheSaveScreen() {
        tc.bottomMainMenu.recordBtn.performClick();
        recordClip(0, 3000);
        tc.bottomMainMenu.videoSaveBtn.performClick();
        assertEquals(RecordStatus.SAVE, tc.videoModel.getRecordStatus());
        tc.videoCtrl.endVideoEncoding();
        tc.videoCtrl.stop(tc.videoModel.getBeginTime() + 3000);
        tc.videoCtrl.setStatus(RecordStatus.FINISH);
        shadowOf(Looper.getMainLooper()).idle();

        Fragment saveScreen = activity.getSupportFragmentManager().findFragmentByTag("VideoShare");
        assertTrue(saveScreen instanceof VideoSaveFragment);
        VideoModel handed = saveScreen.getArguments().getParcelable("key.videoshare.videomodel");
        assertEquals(3000, handed.getDuration());
        assertEquals(tc.videoModel.getSaveFile(), handed.getSaveFile());
    }

    @Test
    public void noRoomForAVideoIsRefused() {
        // 100 MB free: under what a recording needs.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 25600, 25600, 25600);
        tc.bottomMainMenu.recordBtn.performClick();

        assertEquals(RecordStatus.IDLE, tc.videoModel.getRecordStatus());
        assertTrue(posted.isEmpty());
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomAlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void finishEncodesTheAudio_andAFailedWatermarkLeavesTheSaveScreen() throws Exception {
        tc.bottomMainMenu.recordBtn.performClick();
        recordClip(0, 2000);
        tc.bottomMainMenu.videoSaveBtn.performClick();
        tc.videoCtrl.endVideoEncoding();
        tc.videoCtrl.stop(tc.videoModel.getBeginTime() + 2000);
        tc.videoCtrl.setStatus(RecordStatus.FINISH);

        // The muxer encodes the clip's PCM into ADTS-framed AAC: each 7-byte header gives its frame's
        // length, and the next frame's sync word follows it.
        // The watermark step then can't read the video back (the stand-in muxer's file is not one the
        // stand-in extractor reads), and the save screen reports the failure.
        long end = System.currentTimeMillis() + 30000;
        while (!(ShadowDialog.getLatestDialog() instanceof CustomAlertDialog) && System.currentTimeMillis() < end) {
            SystemClock.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("failure reported", ShadowDialog.getLatestDialog() instanceof CustomAlertDialog);
        byte[] aac = read(tc.videoModel.getTempAudioAACFile());
        int frame = ((aac[3] & 3) << 11) | ((aac[4] & 0xff) << 3) | ((aac[5] & 0xff) >> 5);
        assertEquals(0xfff9, ((aac[0] & 0xff) << 8) | (aac[1] & 0xff));
        assertEquals(0xfff9, ((aac[frame] & 0xff) << 8) | (aac[frame + 1] & 0xff));

        CustomAlertDialog alert = (CustomAlertDialog) ShadowDialog.getLatestDialog();
        TextView content = ReflectionHelpers.getField(alert, "contentView");
        assertEquals(activity.getString(R.string.video_record_fail_common), content.getText().toString());
        ((TextView) ReflectionHelpers.getField(alert, "positiveButton")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("VideoShare"));
    }

    private static byte[] read(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        assertEquals(data.length, in.read(data));
        in.close();
        return data;
    }

    /** What the renderer does while a clip is set up and recording: frames from..to ms. */
    private void recordClip(long from, long to) {
        if (from == 0) {
            tc.videoCtrl.startVideoEncoding(display, 320, 240);
            while (!tc.videoCtrl.isReady()) {
                SystemClock.sleep(10);
            }
            tc.videoCtrl.start();
            tc.videoCtrl.setStatus(RecordStatus.RECODING);
        }
        FilterOasisScreenDisplayFilter screenDisplay = new FilterOasisScreenDisplayFilter();
        for (long time = from; time <= to; time += 500) {
            tc.videoCtrl.processVideoEncoding(1, screenDisplay, quad, quad, time);
        }
    }

    /** What the renderer does once a pause is asked for. */
    private void endClip(long videoTime) {
        tc.videoCtrl.endVideoEncoding();
        tc.videoCtrl.stop(tc.videoModel.getBeginTime() + videoTime);
        tc.videoCtrl.setStatus(RecordStatus.PAUSED);
    }
}
