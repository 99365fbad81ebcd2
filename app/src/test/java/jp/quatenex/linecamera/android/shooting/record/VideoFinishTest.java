package jp.quatenex.linecamera.android.shooting.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.os.Parcel;

import com.linecorp.b612.android.filter.oasis.utils.Size;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import jp.quatenex.common.android.image.PlatformUtils;
import jp.quatenex.linecamera.android.shooting.record.model.VideoModel;
import jp.quatenex.linecamera.android.shooting.record.video.MuxerCtrl;

/**
 * Finishing a recording: the model of recorded clips as VideoCtrl hands it on (to MuxerCtrl, and
 * parcelled to the save screen), and the muxer's join of the clips.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoFinishTest {

    private VideoModel model;

    @Before
    public void setUp() throws Exception {
        PlatformUtils.setContext(RuntimeEnvironment.getApplication());
        model = new VideoModel();
        model.reset();
        model.setVideoSize(new Size(320, 240));
        // Two clips as the recorder leaves them: 1010 ms, then (after a pause) 500 ms.
        model.setBeginTime(1000);
        model.stopClip(2010);
        write(model.getTempVideoClipFile(), 1);
        write(model.getTempAudioClipFile(), 1);
        addVideoTrack(model.getTempVideoClipFile(), new byte[]{1, 1, 1});
        // Slice files are named by the millisecond; a resume comes later than that.
        Thread.sleep(5);
        model.addClip();
        model.setBeginTime(5000);
        model.stopClip(5500);
        write(model.getTempAudioClipFile(), 2);
        addVideoTrack(model.getTempVideoClipFile(), new byte[]{2, 2});
    }

    @After
    public void tearDown() {
        MuxerCtrl.getInstance().cancel();
        ShadowMediaExtractor.reset();
    }

    @Test
    public void parcelledModelKeepsTheClips() {
        Parcel parcel = Parcel.obtain();
        model.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        VideoModel saved = VideoModel.CREATOR.createFromParcel(parcel);

        assertEquals(1510, saved.getDuration());
        assertEquals(new Size(320, 240), saved.getVideoSize());
        assertEquals(model.getTempVideoFile(), saved.getPreviewVideo());
        assertEquals(model.getClipList().get(1).getAudioFile(), saved.getClipList().get(1).getAudioFile());
        assertEquals(model.getSaveFile(), saved.getSaveFile());
    }

    @Test
    public void clipsAreJoinedInOrder() throws Exception {
        MuxerCtrl.getInstance().addTask(model);
        MuxerCtrl.getInstance().waitForMerge();

        // Each clip keeps 88200 bytes of PCM a second, padded to whole samples: 1010 ms gives
        // 89084 bytes, 500 ms 44100; shorter audio files are filled with silence.
        byte[] audio = read(model.getTempAudioFile());
        assertEquals(89084 + 44100, audio.length);
        assertEquals(1, audio[0]);
        assertEquals(0, audio[1]);
        assertEquals(2, audio[89084]);
        // The video samples of both clips, first clip first.
        byte[] video = read(model.getTempVideoFile());
        assertTrue(Arrays.toString(video), video.length >= 5);
        assertArrayEquals(new byte[]{1, 1, 1, 2, 2}, Arrays.copyOfRange(video, video.length - 5, video.length));
    }

    private static void addVideoTrack(File file, byte[] sample) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.toString()), format, sample);
    }

    private static void write(File file, int value) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{(byte) value});
        out.close();
    }

    private static byte[] read(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        int n = in.read(data);
        in.close();
        assertEquals(data.length, Math.max(n, 0));
        return data;
    }
}
