package com.nhn.android.common.image.filter;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;
import com.linecorp.b612.android.filter.gpuimage.OpenGlUtils;
import com.linecorp.b612.android.filter.gpuimage.Rotation;
import com.linecorp.b612.android.filter.gpuimage.util.TextureRotationUtil;
import com.linecorp.b612.android.filter.oasis.GroupFrameBuffer;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisScreenDisplayFilter;
import com.linecorp.b612.android.filter.oasis.utils.Size;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.linecamera.android.shooting.controller.CameraPictureCallback;
import jp.quatenex.linecamera.android.shooting.controller.TakeCtrl;
import jp.quatenex.linecamera.android.shooting.record.model.RecordStatus;
import jp.quatenex.linecamera.android.shooting.record.model.VideoModel;
import jp.quatenex.linecamera.android.shooting.record.resampler.GlesUtils;
import jp.quatenex.linecamera.android.shooting.record.resampler.RenderToFrameBuffer;
import jp.quatenex.linecamera.android.shooting.record.video.VideoCtrl;
import jp.quatenex.linecamera.android.shooting.record.video.encoder.WindowSurface;

/**
 * The camera screen's frame loop, on the GL thread of its FilterOasisRenderer. The opened camera
 * draws its preview into a SurfaceTexture, and each new frame is drawn: the pending faces, sticker
 * and tasks are taken, the camera texture goes through the live filter and the sticker onto the
 * screen, and while VideoModel records the frame goes to VideoCtrl (the ScreenEncoder) with the
 * clip's time, and the model is moved on through its statuses. A preview capture takes the next
 * frame drawn, read back from the screen.
 */
class CameraFrameRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    private static final LogObject LOG = new LogObject("CameraFrameRenderer");

    private final TakeCtrl tc;
    private final FilterOasisRenderer view;
    private final FloatBuffer cube = FilterOasisRenderer.floatBuffer(OpenGlUtils.CUBE);
    // Texture row 0 stays on framebuffer row 0 in every pass, as in FilterOasisRenderer.render.
    private final FloatBuffer coords = FilterOasisRenderer.floatBuffer(TextureRotationUtil.getRotation(Rotation.NORMAL, false, true));
    private final float[] surfaceMatrix = new float[16];
    private final float[] cameraMatrix = new float[16];
    private final GroupFrameBuffer frameBuffers = new GroupFrameBuffer(2);
    private final FilterOasisScreenDisplayFilter screen = new FilterOasisScreenDisplayFilter();
    private volatile LiveFilterViewModel.OpenParam param;
    private volatile float[] turn = new float[16];
    private volatile boolean frameAvailable;
    private volatile CameraPictureCallback capture;
    private LiveFilterViewModel.OpenParam attached;
    private SurfaceTexture surfaceTexture;
    private int cameraTexture;
    private RenderToFrameBuffer cameraInput;
    private WindowSurface display;
    private int width;
    private int height;
    private boolean encoding;

    CameraFrameRenderer(TakeCtrl tc, FilterOasisRenderer view) {
        this.tc = tc;
        this.view = view;
    }

    /**
     * The camera whose preview is drawn from now on (null: none), turned by its display
     * orientation in degrees and mirrored when it faces front.
     */
    void open(LiveFilterViewModel.OpenParam param, int degrees) {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        Matrix.translateM(m, 0, 0.5f, 0.5f, 0f);
        Matrix.rotateM(m, 0, degrees, 0f, 0f, 1f);
        if (param != null && param.isFacingFront) {
            Matrix.scaleM(m, 0, -1f, 1f, 1f);
        }
        Matrix.translateM(m, 0, -0.5f, -0.5f, 0f);
        turn = m;
        this.param = param;
        view.requestRender();
    }

    /** The next frame drawn is read back and handed to pc on the main thread (a preview capture). */
    void capture(CameraPictureCallback pc) {
        capture = pc;
        view.requestRender();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        frameAvailable = true;
        view.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new context: what the old one held is made again. Its names are dropped before this
        // context makes any, so the deletes touch nothing of it.
        destroy(tc.renderCtrl.getLiveFilter());
        destroy(view.getLiveSticker());
        frameBuffers.destroyFrameBuffers();
        cameraInput = null;
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
        }
        cameraTexture = GlesUtils.createTextureObject(this, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        surfaceTexture = new SurfaceTexture(cameraTexture);
        surfaceTexture.setOnFrameAvailableListener(this);
        attached = null;
        screen.init();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        // The view's surface, new with each size, is where VideoCtrl's encoder comes back to.
        display = WindowSurface.current();
        if (cameraInput != null) {
            cameraInput.release();
        }
        cameraInput = new RenderToFrameBuffer(width, height);
        frameBuffers.onOutputSizeChanged(width, height);
        screen.onOutputSizeChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        view.runPendingOnDrawTasks();
        LiveFilterViewModel.OpenParam p = param;
        if (p != attached) {
            attached = p;
            if (p != null) {
                try {
                    p.camera.setPreviewTexture(surfaceTexture);
                } catch (IOException e) {
                    LOG.warn(e);
                }
            }
        }
        if (p == null || !frameAvailable) {
            return;
        }
        frameAvailable = false;
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(surfaceMatrix);
        Matrix.multiplyMM(cameraMatrix, 0, surfaceMatrix, 0, turn, 0);
        cameraInput.bind(true);
        cameraInput.draw(cameraTexture, cameraMatrix, new Rect(0, 0, width, height));
        cameraInput.unbind();
        frameBuffers.rewind();
        int texture = pass(tc.renderCtrl.getLiveFilter(), cameraInput.getTextureId());
        texture = pass(view.getLiveSticker(), texture);
        screen.draw(texture, cube, coords, width, height);
        final CameraPictureCallback pc = capture;
        if (pc != null) {
            capture = null;
            final Bitmap frame = readBack(p);
            view.post(new Runnable() {
                @Override
                public void run() {
                    pc.putFilteredImage(frame);
                    pc.onPictureReady();
                }
            });
        }
        tc.cm.updateLiveStatus();
        record(texture);
    }

    /**
     * The screen as just drawn (camera, live filter, sticker): GL hands its rows back bottom
     * first, so they are turned over, and scaled to the preview's size in portrait.
     */
    private Bitmap readBack(LiveFilterViewModel.OpenParam p) {
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Bitmap screenshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        screenshot.copyPixelsFromBuffer(pixels);
        android.graphics.Matrix upright = new android.graphics.Matrix();
        upright.setScale(p.previewSize.height / (float) width, -p.previewSize.width / (float) height);
        return Bitmap.createBitmap(screenshot, 0, 0, width, height, upright, true);
    }

    /** Draws texture through filter into the next framebuffer; without a filter to draw, texture stays. */
    private int pass(GPUImageFilter filter, int texture) {
        if (filter == null || !filter.needToDraw()) {
            return texture;
        }
        if (!filter.isInitialized()) {
            filter.init();
        }
        if (filter.getOutputWidth() != width || filter.getOutputHeight() != height) {
            filter.onOutputSizeChanged(width, height);
        }
        frameBuffers.bind();
        int drawn = filter.draw(texture, cube, coords);
        int target = frameBuffers.unbind();
        // A group hands back the texture of its own last pass.
        return drawn > 0 ? drawn : target;
    }

    /**
     * A clip begins (START or PREPARE) by starting the encoder and, once the audio is ready, the
     * clip (READY); each RECODING frame is encoded with the clip's time; a pause, save, limit or
     * cancel ends the clip and moves on to PAUSED, FINISH or IDLE.
     */
    private void record(int texture) {
        VideoCtrl videoCtrl = view.getVideoCtrl();
        if (videoCtrl == null) {
            return;
        }
        VideoModel model = videoCtrl.getVideoModel();
        long now = System.currentTimeMillis();
        switch (model.getRecordStatus()) {
            case START:
            case PREPARE:
                if (!encoding) {
                    // The encoder takes whole macroblocks of 16 pixels.
                    int videoWidth = width & ~15;
                    int videoHeight = height & ~15;
                    model.setVideoSize(new Size(videoWidth, videoHeight));
                    videoCtrl.startVideoEncoding(display, videoWidth, videoHeight);
                    encoding = true;
                } else if (videoCtrl.isReady()) {
                    videoCtrl.start();
                }
                break;
            case READY:
                videoCtrl.setStatus(RecordStatus.RECODING);
                // this frame is the clip's first
            case RECODING:
                videoCtrl.processVideoEncoding(texture, screen, cube, coords, model.getVideoTime(now));
                break;
            case PAUSE_REQUEST:
                endClip(videoCtrl, now);
                videoCtrl.setStatus(RecordStatus.PAUSED);
                break;
            case SAVE:
            case AUTO_SAVE:
                endClip(videoCtrl, now);
                videoCtrl.setStatus(RecordStatus.FINISH);
                break;
            case CANCEL:
            case IDLE:
                endClip(videoCtrl, now);
                videoCtrl.setStatus(RecordStatus.IDLE);
                break;
        }
    }

    private void endClip(VideoCtrl videoCtrl, long now) {
        if (encoding) {
            encoding = false;
            videoCtrl.endVideoEncoding();
            videoCtrl.stop(now);
        }
    }

    private static void destroy(GPUImageFilter filter) {
        if (filter != null && filter.isInitialized()) {
            filter.destroy();
        }
    }
}
