package jp.quatenex.linecamera.android.shooting.record;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import com.linecorp.b612.android.filter.oasis.utils.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import jp.quatenex.common.android.image.PlatformUtils;
import jp.quatenex.linecamera.android.shooting.record.model.VideoModel;
import jp.quatenex.linecamera.android.shooting.record.video.MuxerCtrl;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {GlDevice.ShadowEGLContext.class, GlDevice.FrameCodec.class}, instrumentedPackages = "javax.microedition.khronos.egl")
public class VideoSaveTest {
    @Test
    public void explore() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() { public void uncaughtException(Thread t, Throwable e) { System.out.println("EXPL uncaught " + t); e.printStackTrace(System.out); } });
        PlatformUtils.setContext(RuntimeEnvironment.getApplication());
        VideoModel model = new VideoModel();
        model.reset();
        model.setVideoSize(new Size(320, 240));
        model.setBeginTime(1000);
        model.stopClip(2010);
        FileOutputStream o = new FileOutputStream(model.getTempVideoClipFile()); o.write(1); o.close();
        o = new FileOutputStream(model.getTempAudioClipFile()); o.write(new byte[88200]); o.close();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(model.getTempVideoClipFile().toString()),
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240), new byte[]{1,2,3});
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(model.getPreviewVideo().toString()), MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240), new byte[]{1,2,3});
        final String[] res = new String[1];
        MuxerCtrl.getInstance().setMuxCompletedListener(new MuxerCtrl.OnMuxCompletedListener() {
            public void onCompleted() { res[0] = "completed"; }
            public void onError() { res[0] = "error"; }
            public void onUpdate(int p, int n) { System.out.println("EXPL update " + p); }
        });
        MuxerCtrl.getInstance().addTask(model);
        for (int i = 0; i < 300 && res[0] == null; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("EXPL result " + res[0]);
        for (File f : VideoFileUtilRoot()) System.out.println("EXPL file " + f + " " + f.length());
    }
    static File[] VideoFileUtilRoot() { return jp.quatenex.linecamera.android.shooting.record.utils.VideoFileUtil.getRoot().listFiles(); }
}
