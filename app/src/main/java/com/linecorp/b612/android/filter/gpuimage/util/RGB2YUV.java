/*
 * Renders an RGB texture through a one-pass shader into its own offscreen framebuffer, writing Y,
 * U and V into the red, green and blue channels. Callers run init, then createFrameBuffer with the
 * output size, then draw for each frame, and read the result through getTextureId. destroy
 * releases the filter and the framebuffer.
 */
package com.linecorp.b612.android.filter.gpuimage.util;

import android.opengl.GLES20;

import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;
import com.linecorp.b612.android.filter.gpuimage.OpenGlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Converts an RGB texture to packed YUV (BT.601) in an offscreen texture, so the encoder can read
 * it back as RGBA bytes holding Y, U, V.
 */
public class RGB2YUV {
    /**
     * U and V are shifted by 0.5 to fit 0..1: white (1,1,1) gives y 1, u 0.5, v 0.5.
     */
    private final GPUImageFilter filter = new GPUImageFilter(GPUImageFilter.NO_FILTER_VERTEX_SHADER,
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    highp float y = 0.299 * c.r + 0.587 * c.g + 0.114 * c.b;\n" +
            "    highp float u = -0.169 * c.r - 0.331 * c.g + 0.5 * c.b + 0.5;\n" +
            "    highp float v = 0.5 * c.r - 0.419 * c.g - 0.081 * c.b + 0.5;\n" +
            "    gl_FragColor = vec4(y, u, v, 1.0);\n" +
            "}");
    private final FrameBufferUtil frameBuffer = new FrameBufferUtil();
    private FloatBuffer cubeBuffer;
    private FloatBuffer textureBuffer;
    private int width;
    private int height;

    public void init() {
        filter.init();
        // Direct buffers in native byte order, 4 bytes per float, hold the quad corners and the
        // unrotated texture coordinates for GL. position(0) rewinds each one after the put so GL
        // reads from the start.
        cubeBuffer = ByteBuffer.allocateDirect(OpenGlUtils.CUBE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        cubeBuffer.put(OpenGlUtils.CUBE).position(0);
        textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        textureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);
    }

    public void createFrameBuffer(int width, int height) {
        this.width = width;
        this.height = height;
        frameBuffer.createFrameBuffer(width, height, 0, false);
        // The filter learns the same size as the framebuffer it will draw into.
        filter.onOutputSizeChanged(width, height);
    }

    public void draw(int textureId) {
        // Binding first makes the filter draw into the offscreen texture instead of the current
        // target.
        frameBuffer.bindFrameBuffer();
        filter.draw(textureId, cubeBuffer, textureBuffer);
        frameBuffer.unbindFrameBuffer();
    }

    public int getTextureId() {
        return frameBuffer.getTextureId();
    }

    public int getBitmapWidth() {
        return width;
    }

    public int getBitmapHeight() {
        return height;
    }

    public void destroy() {
        filter.destroy();
        frameBuffer.destroyFramebuffer();
    }
}
