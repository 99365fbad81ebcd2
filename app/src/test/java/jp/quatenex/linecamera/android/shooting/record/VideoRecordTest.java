/*
 * Drives the camera screen from openFromHome through record, pause and back presses, then checks
 * the clip list, the status and the save screen that follow. The first test records a clip and
 * starts a second one. It uses three back presses to pause, select and remove that second clip,
 * then records until the screen itself finishes and opens the VideoShare fragment. The second test
 * lowers the free storage right after opening and checks that a record tap is refused.
 */
package jp.quatenex.linecamera.android.shooting.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.share.Fragment.VideoSaveFragment;
import jp.quatenex.linecamera.android.shooting.controller.TakeCtrl;
import jp.quatenex.linecamera.android.shooting.record.model.RecordStatus;
import jp.quatenex.linecamera.android.shooting.record.model.VideoModel;

/**
 * The record job from Home's Video tile: the camera screen's frame loop records each clip through
 * VideoCtrl, its encoders and the audio recorder, on the host of VideoHost.
 */
public class VideoRecordTest extends VideoHost {

    @Test
    public void recordPauseRecordStopsAtThe15sLimit_backPausesAndRemovesAClip() {
        TakeCtrl tc = openFromHome();
        VideoModel model = tc.videoModel;
        assertTrue(tc.vm.getCameraMode().isVideo());

        tc.bottomMainMenu.recordBtn.performClick();
        // The first clip must reach 1000 ms of video time before the pause tap, which gives the
        // duration check below its floor.
        await("first clip records", () -> model.getRecordStatus() == RecordStatus.RECODING && model.getVideoTime() >= 1000);
        tc.bottomMainMenu.recordBtn.performClick();
        await("paused", () -> model.getRecordStatus() == RecordStatus.PAUSED);
        assertEquals(1, model.getClipList().size());
        long first = model.getDuration();
        assertTrue(String.valueOf(first), first >= 1000);

        // A second clip: back pauses it, selects it, and removes it.
        tc.bottomMainMenu.recordBtn.performClick();
        await("second clip records", () -> model.getRecordStatus() == RecordStatus.RECODING);
        // Each back press here does one step, so their order matters: the first pauses the
        // recording clip, the second only selects it, the third removes it, leaving the clip from
        // before.
        tc.owner.onBackPressed();
        await("paused by back", () -> model.getRecordStatus() == RecordStatus.PAUSED);
        tc.owner.onBackPressed();
        assertTrue(model.isSelected());
        tc.owner.onBackPressed();
        assertEquals(1, model.getClipList().size());

        // No stop tap follows, so the recording runs on until it is ended without one; await keeps
        // idling the looper in real time, up to its 120 s, until the save screen appears.
        tc.bottomMainMenu.recordBtn.performClick();
        await("the limit ends the recording and opens the save screen",
                () -> tc.owner.getSupportFragmentManager().findFragmentByTag("VideoShare") != null);
        assertEquals(RecordStatus.FINISH, model.getRecordStatus());
        assertEquals(2, model.getClipList().size());
        // The duration covers both clips, so with a first clip of at least 1000 ms the second must
        // run until the total reaches 15000 ms.
        assertTrue(String.valueOf(model.getDuration()), model.getDuration() >= 15000);
        for (VideoModel.Clip clip : model.getClipList()) {
            assertTrue(clip.getVideoFile().exists());
            assertTrue(clip.getAudioFile().length() > 0);
        }
        Fragment saveScreen = tc.owner.getSupportFragmentManager().findFragmentByTag("VideoShare");
        assertTrue(saveScreen instanceof VideoSaveFragment);
        // The save screen gets the model as a Parcelable under this key; matching duration and
        // save file shows the copy agrees with the live model.
        VideoModel handed = saveScreen.getArguments().getParcelable("key.videoshare.videomodel");
        assertEquals(model.getDuration(), handed.getDuration());
        assertEquals(model.getSaveFile(), handed.getSaveFile());
    }

    @Test
    public void noRoomForAVideoIsRefused() {
        TakeCtrl tc = openFromHome();
        // 100 MB free: under what a recording needs.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 25600, 25600, 25600);
        tc.bottomMainMenu.recordBtn.performClick();

        // The checks run straight after the click with no await, so the refusal and its dialog
        // must happen within the click itself.
        assertEquals(RecordStatus.IDLE, tc.videoModel.getRecordStatus());
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomAlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
