/*
 * Records a short clip through CameraActivity's TakeCtrl and then tests the video share screen it
 * leads to. It checks that the preview plays with its audio, and that tapping an app saves the
 * file to the media store and sends it. setUp fakes storage space and a paced microphone, installs
 * two share apps, opens the camera in ROOT launch mode and taps the bottom switch button. The test
 * drives the encoder by calling videoCtrl directly and holds VIDEO_ENCORDING_EXECUTOR on the
 * encoderBusy latch. It releases the latch only after writing the save file and firing MuxerCtrl's
 * completion listener.
 */
package jp.quatenex.linecamera.android.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.VideoView;

import com.linecorp.b612.android.filter.oasis.filter.FilterOasisScreenDisplayFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.CameraActivity;
import jp.quatenex.linecamera.android.activity.param.CameraParam;
import jp.quatenex.linecamera.android.common.model.CameraLaunchType;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.gallery.FakeMediaStore;
import jp.quatenex.linecamera.android.share.helper.ShareAppLoader;
import jp.quatenex.linecamera.android.shooting.controller.TakeCtrl;
import jp.quatenex.linecamera.android.shooting.record.model.RecordStatus;
import jp.quatenex.linecamera.android.shooting.record.model.VideoModel;
import jp.quatenex.linecamera.android.shooting.record.video.MuxerCtrl;
import jp.quatenex.linecamera.android.shooting.record.video.encoder.EglCore;
import jp.quatenex.linecamera.android.shooting.record.video.encoder.WindowSurface;

/**
 * After a recording, the save screen plays the preview with its sound, and tapping an app
 * saves the video to the gallery and sends it to that app. The muxer's watermark (GL) and mux
 * (FFmpeg) steps are device code: the test holds the encoding thread while the screen plays, then
 * leaves the muxed file where FFmpeg writes it and reports the muxer done.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoSaveScreenTest {

    private Application app;
    private CameraActivity activity;
    private TakeCtrl tc;
    /**
     * Starts at one, so the task parked on the encoding executor blocks until countDown. tearDown
     * also counts it down, so a failed run cannot leave the shared static executor stuck.
     */
    private final CountDownLatch encoderBusy = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Gives StatFs on the external storage directory nonzero block counts.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
        // Each read fills the whole buffer after sleeping sizeInShorts/44 ms, and at least 1 ms.
        // For example, a 4400-short read takes 100 ms, so audio piles up at about real-time speed.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                SystemClock.sleep(Math.max(1, sizeInShorts / 44));
                return sizeInShorts;
            }
        });
        ShareTestSupport.installShareApp(app, "com.instagram.android", "Instagram");
        ShareTestSupport.installShareApp(app, "com.twitter.android", "Twitter");
        ShareTestSupport.setCountry(app, Locale.US);
        ShareAppLoader.setContext(app);
        ShareAppLoader.instance().loadMapForAppIdAndInfo();
        FakeMediaStore.install();
        AppPreferenceAsyncImpl.instance().setWelcomeShown(true);
        Intent intent = new Intent(app, CameraActivity.class);
        intent.putExtra("camera", new CameraParam.Builder().cameraLaunchType(CameraLaunchType.ROOT).build());
        activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // tc is a private field of the camera fragment, read by reflection. The test drives every
        // recording step through it.
        tc = ReflectionHelpers.getField(activity.getCameraFragment(), "tc");
        tc.bottomMainMenu.bottomSwitchBtn.performClick();
        // Runs what the switch button posted before recording starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        encoderBusy.countDown();
        MuxerCtrl.getInstance().cancel();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void previewPlaysWithSound_andAnAppTapSavesToGalleryAndShares() throws Exception {
        // A 2 s clip, with the renderer's calls, then save.
        tc.bottomMainMenu.recordBtn.performClick();
        // The encoder gets ready on another thread, so the loop below polls isReady for up to 30 s
        // of real time.
        tc.videoCtrl.startVideoEncoding(new WindowSurface(new EglCore(null, EglCore.FLAG_RECORDABLE), null, false), 320, 240);
        long end = System.currentTimeMillis() + 30000;
        while (!tc.videoCtrl.isReady() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue("encoder ready", tc.videoCtrl.isReady());
        tc.videoCtrl.start();
        // The status is set by hand, as the renderer would, before frames are fed. RECODING is the
        // enum's name as it stands.
        tc.videoCtrl.setStatus(RecordStatus.RECODING);
        // This feeds five frames, at times 0, 500, 1000, 1500 and 2000.
        for (long time = 0; time <= 2000; time += 500) {
            tc.videoCtrl.processVideoEncoding(1, new FilterOasisScreenDisplayFilter(), FloatBuffer.allocate(8), FloatBuffer.allocate(8), time);
        }
        // The microphone gives its samples in real time: the clip ends once some are recorded.
        waitFor("the clip holds sound", new Condition() {
            public boolean done() {
                return tc.videoModel.getTempAudioClipFile().length() > 0;
            }
        });
        tc.bottomMainMenu.videoSaveBtn.performClick();
        tc.videoCtrl.endVideoEncoding();
        // Stopping at begin time plus 2000 gives the 2000 ms duration that the MediaInfo below and
        // the media store row later both carry.
        tc.videoCtrl.stop(tc.videoModel.getBeginTime() + 2000);
        VideoModel model = tc.videoModel;
        // ShadowMediaPlayer needs media info registered for a data source. This gives the preview
        // a 2000 ms duration with no preparation delay, so the VideoView can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(model.getPreviewVideo().toString()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        // This task occupies the encoding executor, so the muxer's work queued behind it cannot
        // finish until the test has checked playback.
        ThreadingPolicy.VIDEO_ENCORDING_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    encoderBusy.await(); // the muxer is still at work
                } catch (InterruptedException ignored) {
                }
            }
        });
        // FINISH, once the looper runs, brings up the fragment tagged VideoShare.
        tc.videoCtrl.setStatus(RecordStatus.FINISH);
        shadowOf(Looper.getMainLooper()).idle();

        final Fragment screen = activity.getSupportFragmentManager().findFragmentByTag("VideoShare");
        final VideoView video = (VideoView) screen.getView().findViewById(R.id.video_view);
        // The fake surface holder never creates a surface by itself. VideoView opens its player
        // only from surfaceCreated, so each callback is fired by hand.
        for (SurfaceHolder.Callback cb : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(video.getHolder());
        }
        waitFor("the preview plays with its sound", new Condition() {
            public boolean done() {
                // audioPlayer stays null until the screen creates it, so both that field and its
                // AudioTrack are null-checked before the play state is read.
                Object player = ReflectionHelpers.getField(screen, "audioPlayer");
                AudioTrack track = player == null ? null : (AudioTrack) ReflectionHelpers.getField(player, "audioTrack");
                return video.isPlaying() && track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
            }
        });

        // The muxer ends: FFmpeg has written the file with sound (here the preview's bytes).
        MuxerCtrl.getInstance().cancel();
        // The bytes written to the save file are kept so the saved media can be compared with them
        // byte for byte at the end.
        byte[] muxed = Files.readAllBytes(model.getPreviewVideo().toPath());
        Files.write(model.getSaveFile().toPath(), muxed);
        ((MuxerCtrl.OnMuxCompletedListener) ReflectionHelpers.getField(MuxerCtrl.getInstance(), "muxCompletedListener")).onCompleted();
        // Frees the encoding executor only after the save file exists and the listener has run.
        encoderBusy.countDown();

        // Emptying the started-activity queue means the intent caught below can only come from the
        // tap.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // what the camera started by itself (the permission request)
        }
        // Save, LINE, Instagram, Twitter, more: Twitter is tapped.
        RecyclerView list = (RecyclerView) screen.getView().findViewById(R.id.share_app_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 200);
        // Index 0 in this row is Save, which shifts each app one place further than in the
        // gallery's share row.
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.share_item_icon).performClick();
        // A one-element array lets the anonymous Condition keep the first intent it gets.
        // getNextStartedActivity consumes the intent, so asking again would lose it.
        final Intent[] sent = new Intent[1];
        waitFor("saved and sent", new Condition() {
            public boolean done() {
                sent[0] = sent[0] != null ? sent[0] : shadowOf(activity).getNextStartedActivity();
                return sent[0] != null;
            }
        });

        assertEquals(Intent.ACTION_SEND, sent[0].getAction());
        assertEquals("com.twitter.android", sent[0].getPackage());
        Uri stream = sent[0].getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(stream);
        // The first video row must be the saved clip. Its duration is 2000 and its file holds the
        // muxed bytes.
        Cursor row = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION}, null, null, null);
        assertTrue(row.moveToFirst());
        File saved = new File(row.getString(0));
        assertEquals(2000, row.getLong(1));
        row.close();
        assertArrayEquals(muxed, Files.readAllBytes(saved.toPath()));
    }

    interface Condition {
        boolean done() throws Exception;
    }

    /** Runs the main looper (its clock too) until the condition holds, up to 30 s. */
    private static void waitFor(String what, Condition condition) throws Exception {
        // Unlike ShareTestSupport.waitFor, each 10 ms of real sleep here advances the looper clock
        // by 100 ms. Player timers therefore run ahead of real time within the 30 s limit.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.done() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        assertTrue("timed out: " + what, condition.done());
    }
}
