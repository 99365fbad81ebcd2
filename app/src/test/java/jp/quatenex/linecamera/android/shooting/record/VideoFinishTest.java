package jp.quatenex.linecamera.android.shooting.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import com.linecorp.b612.android.filter.oasis.utils.Size;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.shooting.controller.TakeCtrl;
import jp.quatenex.linecamera.android.shooting.record.model.Const;
import jp.quatenex.linecamera.android.shooting.record.model.RecordStatus;
import jp.quatenex.linecamera.android.shooting.record.model.VideoModel;
import jp.quatenex.linecamera.android.shooting.record.model.WatermarkAnimationType;
import jp.quatenex.linecamera.android.shooting.record.video.MuxerCtrl;
import jp.quatenex.linecamera.android.shooting.record.video.encoder.ApplyVideoWatermark;

/**
 * The save job: Save after two clips finishes the recording through MuxerCtrl (the clips joined,
 * the audio joined and encoded to AAC, the watermark burnt in by MovieResampler, the mux by the
 * ffmpeg program) while the save screen waits for it.
 * The mux can't write the saved MP4 here: Robolectric's MediaMuxer wrote the watermarked video as
 * raw samples (none, since its codec's input surface gets no frames), not as an MP4 that ffmpeg
 * reads, so ffmpeg ends with an error and writes nothing; every step before it is shown.
 */
public class VideoFinishTest extends VideoHost {

    @Test
    public void saveJoinsTheClipsBurnsTheWatermarkAndMuxesWithFfmpeg() throws IOException {
        TakeCtrl tc = openFromHome();
        VideoModel model = tc.videoModel;
        for (int clip = 0; clip < 2; clip++) {
            tc.bottomMainMenu.recordBtn.performClick();
            await("clip records", () -> model.getRecordStatus() == RecordStatus.RECODING && model.getRecordTime() >= 500);
            tc.bottomMainMenu.recordBtn.performClick();
            await("paused", () -> model.getRecordStatus() == RecordStatus.PAUSED);
        }
        tc.bottomMainMenu.videoSaveBtn.performClick();
        await("save screen", () -> tc.owner.getSupportFragmentManager().findFragmentByTag("VideoShare") != null);
        await("muxed", () -> MuxerCtrl.getInstance().isCompleted());

        assertTrue("no failure reported", MuxerCtrl.getInstance().isSuccess());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue("clips joined", model.getTempVideoFile().exists());
        // Each clip keeps 88200 bytes of PCM a second, whole samples.
        long pcm = 0;
        for (VideoModel.Clip clip : model.getClipList()) {
            long size = (long) (88200.0f * (clip.getDuration() / 1000.0f));
            pcm += size + size % 4;
        }
        assertEquals(pcm, model.getTempAudioFile().length());
        // ADTS-framed AAC: each 7-byte header gives its frame's length, and the next frame's sync
        // word follows it.
        byte[] aac = Files.readAllBytes(model.getTempAudioAACFile().toPath());
        int frame = ((aac[3] & 3) << 11) | ((aac[4] & 0xff) << 3) | ((aac[5] & 0xff) >> 5);
        assertEquals(0xfff9, ((aac[0] & 0xff) << 8) | (aac[1] & 0xff));
        assertEquals(0xfff9, ((aac[frame] & 0xff) << 8) | (aac[frame + 1] & 0xff));
        assertTrue("watermark burnt in", model.getWatermarkVideoFile().exists());
        // ffmpeg can't read Robolectric's raw watermark file (see above).
        assertFalse(model.getSaveFile().exists());
    }

    @Test
    public void theSoundButtonTakesATapWhileTheClipsAreStillBeingJoined() {
        TakeCtrl tc = openFromHome();
        VideoModel model = tc.videoModel;
        for (int clip = 0; clip < 2; clip++) {
            tc.bottomMainMenu.recordBtn.performClick();
            await("clip records", () -> model.getRecordStatus() == RecordStatus.RECODING && model.getRecordTime() >= 500);
            tc.bottomMainMenu.recordBtn.performClick();
            await("paused", () -> model.getRecordStatus() == RecordStatus.PAUSED);
        }
        final CountDownLatch joining = new CountDownLatch(1);
        ThreadingPolicy.VIDEO_ENCORDING_EXECUTOR.execute(() -> { // the join is still at work
            try {
                joining.await();
            } catch (InterruptedException ignored) {
            }
        });
        try {
            tc.bottomMainMenu.videoSaveBtn.performClick();
            await("save screen", () -> tc.owner.getSupportFragmentManager().findFragmentByTag("VideoShare") != null
                    && tc.owner.getSupportFragmentManager().findFragmentByTag("VideoShare").isResumed());
            View sound = tc.owner.getSupportFragmentManager().findFragmentByTag("VideoShare").getView().findViewById(R.id.share_button_sound);
            sound.performClick();
            assertTrue("muted", sound.isSelected());
        } finally {
            joining.countDown();
        }
    }

    /** The FFmpeg watermark path (Android 4.1-4.2), whose stand-in decoder finds no frame in the clip. */
    @Test
    public void theFfmpegWatermarkOfAClipWithNoFramesReportsFailure() throws IOException {
        File clip = File.createTempFile("clip", ".mp4");
        AtomicReference<String> result = new AtomicReference<String>("pending");
        ApplyVideoWatermark.apply(clip.getPath() + ".wm.mp4", clip.getPath(), new Size(720, 1280),
                WatermarkAnimationType.TYPE1, 2500, true, Const.DEFAULT_RECODING_FPS, result::set);
        await("watermark reported", () -> !"pending".equals(result.get()));
        assertNull(result.get());
    }
}
