package jp.quatenex.linecamera.android.shooting.record;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.CameraActivity;
import jp.quatenex.linecamera.android.activity.HomeActivity;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.jobs.StandIns;
import jp.quatenex.linecamera.android.shooting.controller.TakeCtrl;
import jp.quatenex.linecamera.android.shooting.record.video.MuxerCtrl;

/**
 * Base of the video tests: the host's part of video recording, which Robolectric lacks, and the
 * camera screen started from Home's Video tile on it. The EGL10 of the watermark step is
 * com.google.android.gles_jni.EGLImpl (test sources).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {VideoHost.GlThread.class, VideoHost.PreviewCamera.class, VideoHost.MuxedFiles.class})
public abstract class VideoHost {
    private static StandIns standIns;

    @BeforeClass
    public static void startStandIns() throws Exception {
        standIns = StandIns.start(); // Home's shop and notice servers
    }

    @AfterClass
    public static void stopStandIns() {
        standIns.stop();
    }

    /** A test's recording, camera preview and GL thread end with it. */
    @After
    public void endHost() {
        MuxerCtrl.getInstance().cancel();
        ShadowAudioRecord.clearSource();
        PreviewCamera.endPreviews();
        GlThread.endThreads();
    }

    /**
     * GLSurfaceView's GL thread: once the window system has made the view's surface (the view is a
     * callback of its holder), it calls the renderer's onSurfaceCreated and onSurfaceChanged, then
     * onDrawFrame for each requestRender (every 16 ms when continuous) and runs queued events.
     * Behind it, Robolectric's EGL14 hands out handles and its GLES20 draws nothing.
     */
    @Implements(GLSurfaceView.class)
    public static class GlThread extends ShadowGLSurfaceView {
        private static final List<Thread> threads = new CopyOnWriteArrayList<Thread>();
        private GLSurfaceView.Renderer renderer;
        private final List<Runnable> events = new ArrayList<Runnable>();
        private boolean continuous = true;
        private boolean requested;
        private boolean hasSurface;
        private boolean created;
        private boolean changed;
        private int width;
        private int height;

        @Implementation
        protected void setRenderer(GLSurfaceView.Renderer renderer) {
            this.renderer = renderer;
            Thread thread = new Thread(this::loop, "GLThread");
            thread.setDaemon(true);
            thread.start();
            threads.add(thread);
        }

        public static void endThreads() {
            for (Thread thread : threads) {
                thread.interrupt();
            }
            threads.clear();
        }

        @Implementation
        protected void surfaceCreated(SurfaceHolder holder) {
            surface(true, 0, 0);
        }

        @Implementation
        protected void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            surface(true, width, height);
        }

        @Implementation
        protected void surfaceDestroyed(SurfaceHolder holder) {
            surface(false, 0, 0);
        }

        @Implementation
        protected synchronized void setRenderMode(int renderMode) {
            continuous = renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY;
            notifyAll();
        }

        @Implementation
        protected synchronized void requestRender() {
            requested = true;
            notifyAll();
        }

        @Implementation
        protected synchronized void queueEvent(Runnable event) {
            events.add(event);
            notifyAll();
        }

        private synchronized void surface(boolean exists, int width, int height) {
            hasSurface = exists;
            created &= exists;
            if (width > 0 && (width != this.width || height != this.height)) {
                this.width = width;
                this.height = height;
                changed = true;
            }
            notifyAll();
        }

        private void loop() {
            while (true) {
                Runnable event = null;
                boolean create;
                boolean change;
                synchronized (this) {
                    try {
                        while (events.isEmpty() && !(hasSurface && width > 0 && (!created || changed || requested || continuous))) {
                            wait();
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (!events.isEmpty()) {
                        event = events.remove(0);
                    }
                    create = !created;
                    change = changed || create;
                    created = true;
                    changed = false;
                    requested = false;
                }
                if (event != null) {
                    event.run();
                    continue;
                }
                if (create) {
                    renderer.onSurfaceCreated(null, null);
                }
                if (change) {
                    renderer.onSurfaceChanged(null, width, height);
                }
                renderer.onDrawFrame(null);
                if (continuous) {
                    pause(16);
                }
            }
        }
    }

    /**
     * The camera device's preview: it goes to the SurfaceTexture it is given, which gets a new frame
     * every 33 ms while previewing, reported as the device's driver reports it (from native code, to
     * the texture's frame-available listener).
     */
    @Implements(Camera.class)
    public static class PreviewCamera extends ShadowCamera {
        private static final List<Timer> previews = new CopyOnWriteArrayList<Timer>();
        private volatile SurfaceTexture texture;
        private Timer frames;

        @Implementation
        protected void setPreviewTexture(SurfaceTexture texture) {
            this.texture = texture;
        }

        @Override
        @Implementation
        protected void startPreview() {
            super.startPreview();
            frames = new Timer("camera frames", true);
            frames.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    SurfaceTexture t = texture;
                    if (t != null) {
                        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                                ClassParameter.from(WeakReference.class, new WeakReference<SurfaceTexture>(t)));
                    }
                }
            }, 0, 33);
            previews.add(frames);
        }

        public static void endPreviews() {
            for (Timer preview : previews) {
                preview.cancel();
            }
            previews.clear();
        }

        @Override
        @Implementation
        protected void stopPreview() {
            super.stopPreview();
            if (frames != null) {
                frames.cancel();
            }
        }
    }

    /**
     * MediaExtractor over the files that Robolectric's MediaMuxer wrote: such a file holds a
     * track's raw samples and no container, so it is read back as one AVC track holding them.
     */
    @Implements(MediaExtractor.class)
    public static class MuxedFiles extends ShadowMediaExtractor {
        @Override
        @Implementation
        protected void setDataSource(String path) {
            File file = new File(path);
            if (file.exists()) {
                MediaFormat format = new MediaFormat();
                format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
                try {
                    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, Files.readAllBytes(file.toPath()));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            super.setDataSource(path);
        }
    }

    /**
     * Home's Video tile opens the camera screen; the window system makes its surface, the camera
     * opens and its preview runs. A microphone that gives silence in real time (44.1 kHz) and 1 GB
     * of free storage are granted.
     */
    static TakeCtrl openFromHome() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                pause(Math.max(1, sizeInShorts / 44));
                return sizeInShorts;
            }
        });
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        AppPreferenceAsyncImpl.instance().setWelcomeShown(true);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(home).getNextStartedActivity() != null) {
            // what Home starts by itself (the permission request)
        }
        home.onItemClick(null, null, 3, 3); // the Video tile of Home's first page
        Intent video = shadowOf(home).getNextStartedActivity();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, video).setup().visible().get();
        TakeCtrl tc = ReflectionHelpers.getField(camera.getCameraFragment(), "tc");
        SurfaceView surface = (SurfaceView) camera.findViewById(R.id.camera_surface);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
            callback.surfaceChanged(surface.getHolder(), PixelFormat.RGBA_8888, surface.getWidth(), surface.getHeight());
        }
        await("preview", () -> tc.cm.isReadyToPreviewAndOpened());
        return tc;
    }

    /** Runs the main looper until done holds (at most 120 s). */
    static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 120000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            pause(10);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** Sleeps in real time (Robolectric's SystemClock.sleep only moves its own clock). */
    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
