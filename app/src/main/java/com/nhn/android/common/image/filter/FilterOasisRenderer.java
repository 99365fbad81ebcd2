package com.nhn.android.common.image.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.linecorp.b612.android.filter.gpuimage.GPUImageBrightnessFilter;
import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;
import com.linecorp.b612.android.filter.gpuimage.OpenGlUtils;
import com.linecorp.b612.android.filter.gpuimage.Rotation;
import com.linecorp.b612.android.filter.gpuimage.util.FrameBufferUtil;
import com.linecorp.b612.android.filter.gpuimage.util.GLES20Ex;
import com.linecorp.b612.android.filter.gpuimage.util.TextureRotationUtil;
import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.FilterOasisList;
import com.linecorp.b612.android.filter.oasis.FilterOasisParam;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisBlurFilter;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisCopyFilter;
import com.linecorp.b612.android.filter.oasis.VignetteParam;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisHSBCTFilter;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisOutFocusMaskFilter;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisTwoInputFilter;
import com.linecorp.b612.android.filter.oasis.filter.live.FilterOasisLiveSticker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.quatenex.linecamera.android.edit.filter.FilterTypeHolder;
import jp.quatenex.linecamera.android.edit.fx.model.BlurModel;
import jp.quatenex.linecamera.android.edit.fx.model.Fx2Model;
import jp.quatenex.linecamera.android.shooting.controller.FaceData;
import jp.quatenex.linecamera.android.shooting.controller.FaceModel;
import jp.quatenex.linecamera.android.shooting.model.Sticker;
import jp.quatenex.linecamera.android.shooting.record.video.VideoCtrl;

/**
 * The view that shows the camera preview through the live filter chain (its frame loop is the
 * renderer that CameraRenderCtrl sets), and the engine that runs a photo through a filter chain
 * offscreen (applyFilter and friends, on the caller's thread, in an EGL pbuffer context of its
 * own). On a host whose GL draws nothing the photo comes back unchanged.
 */
public class FilterOasisRenderer extends GLSurfaceView {
    private final LinkedList<Runnable> runOnDraw = new LinkedList<Runnable>();
    /** Guards what the UI thread hands to the next frame: faces and the sticker. */
    private final Object pendingLock = new Object();
    private FaceModel pendingFace;
    private boolean hasPendingFace;
    private Sticker pendingSticker;
    private Map<Integer, Bitmap> pendingStickerImages;
    private boolean frameRendererSet;
    private FilterOasisLiveSticker liveSticker;
    private VideoCtrl videoCtrl;

    public FilterOasisRenderer(Context context) {
        super(context);
    }

    public FilterOasisRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * GLSurfaceView's own pause and resume need a GL thread, which exists only once a frame
     * renderer is set; without one there is nothing to pause or resume.
     */
    @Override
    public void onResume() {
        if (frameRendererSet) {
            super.onResume();
        }
    }

    @Override
    public void onPause() {
        if (frameRendererSet) {
            super.onPause();
        }
    }

    @Override
    public void setRenderer(Renderer renderer) {
        super.setRenderer(renderer);
        frameRendererSet = true;
    }

    /** Queues a task for the GL thread; it runs before the next frame is drawn. */
    public void runOnDraw(Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.addLast(runnable);
        }
    }

    /** Takes the latest faces and sticker and runs the queued tasks; called by the frame loop on the GL thread. */
    public void runPendingOnDrawTasks() {
        applyPendingFace();
        applyPendingSticker();
        while (true) {
            Runnable task;
            synchronized (runOnDraw) {
                if (runOnDraw.isEmpty()) {
                    return;
                }
                task = runOnDraw.removeFirst();
            }
            task.run();
        }
    }

    /**
     * Hands the detected faces to the frame loop. Only the latest detection is kept until the next
     * frame, which copies it into FilterOasisParam's face model (keeping each face in its slot).
     */
    public void buildFace(final FaceModel faceModel) {
        synchronized (pendingLock) {
            if (pendingFace == null) {
                pendingFace = new FaceModel();
            }
            pendingFace.set(faceModel);
            hasPendingFace = true;
        }
    }

    private void applyPendingFace() {
        synchronized (pendingLock) {
            if (hasPendingFace) {
                FilterOasisParam.getFaceModel().set(pendingFace, true, pendingFace.frame);
                hasPendingFace = false;
            }
        }
    }

    /**
     * Replaces the live sticker at the next frame (only the latest choice is kept until then); the
     * old one is released on the GL thread.
     */
    public void setSticker(Sticker sticker, Map<Integer, Bitmap> images) {
        synchronized (pendingLock) {
            pendingSticker = sticker;
            pendingStickerImages = images;
        }
    }

    private void applyPendingSticker() {
        Sticker sticker;
        Map<Integer, Bitmap> images;
        synchronized (pendingLock) {
            sticker = pendingSticker;
            images = pendingStickerImages;
            pendingSticker = null;
            pendingStickerImages = null;
        }
        if (sticker != null) {
            if (liveSticker != null && liveSticker.isInitialized()) {
                liveSticker.destroy();
            }
            liveSticker = new FilterOasisLiveSticker(sticker, images);
        }
    }

    public FilterOasisLiveSticker getLiveSticker() {
        return liveSticker;
    }

    public void setVideoCtrl(VideoCtrl videoCtrl) {
        this.videoCtrl = videoCtrl;
    }

    public VideoCtrl getVideoCtrl() {
        return videoCtrl;
    }

    /**
     * Runs the photo through the chain that FilterOasisParam's current FilterParam names: the
     * filter of its type (with its random variant), its brightness/contrast/saturation offsets,
     * the vignette, all mixed with the photo by the filter's opacity, then the out-focus blur. No
     * param draws the photo as it is.
     */
    public Bitmap applyFilter(Bitmap src) {
        return render(src, buildFilter(FilterOasisParam.getFilterParam()));
    }

    GPUImageFilter buildFilter(FilterParam param) {
        List<GPUImageFilter> chain = new ArrayList<GPUImageFilter>();
        FilterTypeHolder holder = param == null ? null : param.filterTypeHolder;
        if (holder != null && holder.filterModel != null) {
            FilterOasisParam.patternId = holder.getCurRandomParam();
            chain.add(FilterOasisList.createFilterForType(getContext(), holder.filterModel.getFilterType()));
            if (holder.isBcsApplied()) {
                // Offsets of -100..100: brightness +-0.5, contrast and saturation x0..x2.
                chain.add(new FilterOasisHSBCTFilter(0.0f, 1.0f + holder.saturation / 100.0f,
                        holder.brightness / 200.0f, 1.0f + holder.contrast / 100.0f, 1.0f));
            }
        } else {
            chain.add(new FilterOasisCopyFilter());
        }
        Fx2Model fx2Model = param == null ? null : param.fx2Model;
        if (fx2Model != null && fx2Model.getVignetteParam() != null
                && fx2Model.getVignetteParam() != VignetteParam.VIGNETTE_OFF) {
            chain.add(new VignettePass(fx2Model.getVignetteParam()));
        }
        FilterOasisGroup group = new FilterOasisGroup(chain);
        if (holder != null && holder.opacity < FilterTypeHolder.OPACITY_MAX) {
            group = new OpacityMix(group, (float) holder.opacity / FilterTypeHolder.OPACITY_MAX);
        }
        if (fx2Model != null && fx2Model.getBlurType().isOn()) {
            group = new OutFocusMix(group, fx2Model.getBlurType(), fx2Model.getBlurModel());
        }
        return group;
    }

    /** Darkens towards the corners from start to end (fractions of the half diagonal). */
    static class VignettePass extends GPUImageFilter {
        private final VignetteParam param;

        VignettePass(VignetteParam param) {
            super(NO_FILTER_VERTEX_SHADER,
                    "varying highp vec2 textureCoordinate;\n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    "uniform lowp float vignetteStart;\n" +
                    "uniform lowp float vignetteEnd;\n" +
                    "uniform lowp float vignetteStrength;\n" +
                    "void main()\n" +
                    "{\n" +
                    "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "    lowp float d = distance(textureCoordinate, vec2(0.5)) / 0.7071;\n" +
                    "    lowp float v = smoothstep(vignetteStart, vignetteEnd, d) * vignetteStrength;\n" +
                    "    gl_FragColor = vec4(color.rgb * (1.0 - v), color.a);\n" +
                    "}");
            this.param = param;
        }

        @Override
        public void onInitialized() {
            super.onInitialized();
            setFloat(GLES20.glGetUniformLocation(getProgram(), "vignetteStart"), param.start);
            setFloat(GLES20.glGetUniformLocation(getProgram(), "vignetteEnd"), param.end);
            setFloat(GLES20.glGetUniformLocation(getProgram(), "vignetteStrength"), param.strength);
        }
    }

    /** Draws the inner chain, then mixes its result with the unfiltered input by opacity. */
    static class OpacityMix extends FilterOasisGroup {
        private final FilterOasisGroup inner;
        private final MixPass mix;

        OpacityMix(FilterOasisGroup inner, float opacity) {
            super(new ArrayList<GPUImageFilter>());
            this.inner = inner;
            this.mix = new MixPass(opacity);
            mFilters.add(inner);
            mFilters.add(mix);
        }

        @Override
        protected int onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
            runPendingOnDrawTasks();
            if (!isInitialized() || !groupFrameBuffer.isReady()) {
                return OpenGlUtils.NO_TEXTURE;
            }
            int filtered = inner.draw(textureId, cubeBuffer, textureBuffer);
            mix.filterSourceTexture2 = textureId;
            groupFrameBuffer.bind();
            mix.draw(filtered > 0 ? filtered : textureId, cubeBuffer, textureBuffer);
            return groupFrameBuffer.unbind();
        }
    }

    /**
     * Draws the inner chain, then its result through the out-focus mask over a blurred copy of it:
     * sharp inside the circle or band that the user placed (BlurModel's values, normalized to the
     * photo; a circle or band in the middle until one is placed) or, for AUTO, on the faces that
     * the camera detects.
     */
    static class OutFocusMix extends FilterOasisGroup {
        private final FilterOasisGroup inner;
        private final FilterOasisBlurFilter blur = new FilterOasisBlurFilter();
        private final FilterOasisOutFocusMaskFilter mask;
        private final BlurType type;
        private final BlurModel region;
        private final FloatBuffer[] faceQuads = new FloatBuffer[FaceModel.MAX_FACE];
        private final FloatBuffer[] bodyQuads = new FloatBuffer[FaceModel.MAX_FACE];
        private final FloatBuffer maskCoords = floatBuffer(new float[]{0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f});

        OutFocusMix(FilterOasisGroup inner, BlurType type, BlurModel region) {
            super(new ArrayList<GPUImageFilter>());
            this.inner = inner;
            this.mask = new FilterOasisOutFocusMaskFilter(type);
            this.type = type;
            if (!region.hasPreviousValue(type)) {
                region = new BlurModel();
                region.radiusForCircle = 0.1875f;
                region.centerForCircle.set(0.5f, 0.5f);
                region.pointsForRect[0].set(0.5f, 0.5f);
                region.pointsForRect[1].set(0.5f, 0.5f - region.radiusForCircle);
            }
            this.region = region;
            mFilters.add(inner);
            mFilters.add(blur);
            mFilters.add(mask);
        }

        @Override
        public void onOutputSizeChanged(int width, int height) {
            super.onOutputSizeChanged(width, height);
            // The blur reaches a hundredth of the shorter side (2 px at least).
            blur.setBlurRadiusInPixels(Math.max(2f, Math.min(width, height) / 100f));
            // The masks measure in widths (y stretched by height / width); BlurModel's radius is
            // a fraction of the longer side, and the circle fades out over its outer half.
            float aspect = (float) height / width;
            float radius = region.radiusForCircle * Math.max(width, height) / width;
            mask.updateFocusRegionForCircle(region.centerForCircle, radius, radius / 2, aspect);
            mask.updateFocusRegionForLinear(region.pointsForRect[0], region.pointsForRect[1], aspect);
        }

        @Override
        protected int onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
            runPendingOnDrawTasks();
            if (!isInitialized() || !groupFrameBuffer.isReady()) {
                return OpenGlUtils.NO_TEXTURE;
            }
            if (type.isAuto()) {
                updateFaces(FilterOasisParam.getFaceModel());
            }
            int sharp = inner.draw(textureId, cubeBuffer, textureBuffer);
            sharp = sharp > 0 ? sharp : textureId;
            mask.setBackgroundTextureId(blur.draw(sharp, cubeBuffer, textureBuffer));
            return mask.draw(sharp, cubeBuffer, textureBuffer);
        }

        /**
         * Each face's rect (FaceData.normalizedFaceRect: 0..1 over the preview's GL space, y up)
         * and the body below it, three faces wide down to the frame's edge.
         */
        private void updateFaces(FaceModel faces) {
            int n = 0;
            for (FaceData fd : faces.fds) {
                RectF r = fd.normalizedFaceRect;
                if (fd.isValid && n < faceQuads.length) {
                    faceQuads[n] = quad(r.left, r.bottom, r.right, r.top);
                    bodyQuads[n++] = quad(r.centerX() - r.width() * 1.5f, r.centerY(), r.centerX() + r.width() * 1.5f, 0f);
                }
            }
            mask.updateFocusRegion(n, faceQuads, bodyQuads, maskCoords);
        }

        /** The strip of the mask filter (left top, right top, left bottom, right bottom) in clip space. */
        private static FloatBuffer quad(float left, float top, float right, float bottom) {
            return floatBuffer(new float[]{left * 2 - 1, top * 2 - 1, right * 2 - 1, top * 2 - 1,
                    left * 2 - 1, bottom * 2 - 1, right * 2 - 1, bottom * 2 - 1});
        }
    }

    static class MixPass extends FilterOasisTwoInputFilter {
        private final float opacity;

        MixPass(float opacity) {
            super("varying highp vec2 textureCoordinate;\n" +
                    "varying highp vec2 textureCoordinate2;\n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    "uniform sampler2D inputImageTexture2;\n" +
                    "uniform lowp float opacity;\n" +
                    "void main()\n" +
                    "{\n" +
                    "    lowp vec4 filtered = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "    lowp vec4 original = texture2D(inputImageTexture2, textureCoordinate);\n" +
                    "    gl_FragColor = mix(original, filtered, opacity);\n" +
                    "}");
            this.opacity = opacity;
        }

        @Override
        public void onInitialized() {
            super.onInitialized();
            setFloat(GLES20.glGetUniformLocation(getProgram(), "opacity"), opacity);
        }
    }

    /**
     * Brightness, hue and saturation are offsets of -100..100 (0 unchanged); transparency is the
     * alpha 0..255 (255 opaque). Hue 100 turns by 180 degrees, saturation -100 gives grey.
     */
    public Bitmap applyBHSTFilter(Bitmap src, int brightness, int hue, int saturation, int transparency) {
        return render(src, new FilterOasisHSBCTFilter(hue * 1.8f, 1.0f + saturation / 100.0f,
                brightness / 200.0f, 0.0f, transparency / 255.0f));
    }

    /** Blur radius in pixels (0 none), brightness offset -100..100 (0 unchanged). */
    public Bitmap applyBlurAndBrightnessFilter(Bitmap src, int blur, int brightness) {
        List<GPUImageFilter> chain = new ArrayList<GPUImageFilter>();
        if (blur > 0) {
            FilterOasisBlurFilter blurFilter = new FilterOasisBlurFilter();
            blurFilter.setBlurRadiusInPixels(blur);
            chain.add(blurFilter);
        }
        if (brightness != 0) {
            chain.add(new GPUImageBrightnessFilter(brightness / 100.0f));
        }
        if (chain.isEmpty()) {
            chain.add(new FilterOasisCopyFilter());
        }
        return render(src, new FilterOasisGroup(chain));
    }

    /** Draws src through filter offscreen and reads the result back into a new bitmap. */
    Bitmap render(Bitmap src, GPUImageFilter filter) {
        if (src == null) {
            return null;
        }
        int width = src.getWidth();
        int height = src.getHeight();
        OffscreenContext gl = OffscreenContext.create(width, height);
        if (gl == null) {
            // No EGL on this host: nothing can be drawn, the photo goes through unchanged.
            return src.copy(Bitmap.Config.ARGB_8888, true);
        }
        FrameBufferUtil target = new FrameBufferUtil();
        try {
            filter.init();
            filter.onOutputSizeChanged(width, height);
            int texture = OpenGlUtils.loadTexture(this, src, OpenGlUtils.NO_TEXTURE, false);
            FloatBuffer cube = floatBuffer(OpenGlUtils.CUBE);
            // Texture row 0 (the photo's top row) lands on framebuffer row 0 in every pass, so the
            // read-back rows come out top first, as the bitmap wants them.
            FloatBuffer coords = floatBuffer(TextureRotationUtil.getRotation(Rotation.NORMAL, false, true));
            target.createFrameBuffer(width, height, 0, true);
            target.bindFrameBuffer();
            int result = filter.draw(texture, cube, coords);
            if (result > 0) {
                // A group hands back its own texture; it is copied into the read-back target.
                target.bindFrameBuffer();
                new CopyOnce().drawOnce(result, cube, coords, width, height);
            }
            target.bindFrameBuffer();
            Bitmap out;
            if (gl.drawsNothing) {
                // The chain ran on a GL that draws nothing (Robolectric's): there is nothing to
                // read back, the photo goes through unchanged.
                out = src.copy(Bitmap.Config.ARGB_8888, true);
            } else {
                ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
                GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
                out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                pixels.position(0);
                out.copyPixelsFromBuffer(pixels);
            }
            target.unbindFrameBuffer();
            GLES20Ex.glDeleteTextures(this, 1, new int[]{texture}, 0);
            return out;
        } finally {
            target.destroyFramebuffer();
            filter.destroy();
            gl.release();
        }
    }

    static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(values).position(0);
        return fb;
    }

    /** A copy pass used once for the read-back. */
    private static class CopyOnce extends GPUImageFilter {
        void drawOnce(int texture, FloatBuffer cube, FloatBuffer coords, int width, int height) {
            init();
            onOutputSizeChanged(width, height);
            GLES20.glViewport(0, 0, width, height);
            draw(texture, cube, coords);
            destroy();
        }
    }

    /** An EGL pbuffer context made current on the calling thread. */
    static class OffscreenContext {
        private final EGLDisplay display;
        private final EGLContext context;
        private final EGLSurface surface;
        /** The context has no GL implementation behind it (GL_VERSION unknown). */
        final boolean drawsNothing = GLES20.glGetString(GLES20.GL_VERSION) == null;

        private OffscreenContext(EGLDisplay display, EGLContext context, EGLSurface surface) {
            this.display = display;
            this.context = context;
            this.surface = surface;
        }

        /** Null when the host has no EGL display or can't make a GLES 2 context. */
        static OffscreenContext create(int width, int height) {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            if (display == null || display.equals(EGL14.EGL_NO_DISPLAY)) {
                return null;
            }
            int[] version = new int[2];
            if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
                return null;
            }
            int[] attribs = {
                    EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, numConfigs, 0)
                    || numConfigs[0] == 0 || configs[0] == null) {
                EGL14.eglTerminate(display);
                return null;
            }
            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
            if (context == null || surface == null || !EGL14.eglMakeCurrent(display, surface, surface, context)) {
                EGL14.eglTerminate(display);
                return null;
            }
            return new OffscreenContext(display, context, surface);
        }

        void release() {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
        }
    }
}
