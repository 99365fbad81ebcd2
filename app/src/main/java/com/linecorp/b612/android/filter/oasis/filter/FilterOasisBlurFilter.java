/*
 * Blurs with a separable Gaussian. The group runs a horizontal and then a vertical five-tap pass,
 * each drawn through the ring framebuffer, and returns the texture of the last pass. The blur
 * radius in pixels reaches both passes as a texture step along one axis, recomputed whenever the
 * radius or the output size changes. An owner can swap in its own ring, which the owner then
 * sizes.
 */
package com.linecorp.b612.android.filter.oasis.filter;

import android.opengl.GLES20;

import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;
import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.GroupFrameBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * Gaussian blur in two passes (horizontal then vertical). Its owner may hand it a framebuffer of
 * another size (e.g. half size) to draw in; draw returns the blurred texture.
 */
public class FilterOasisBlurFilter extends FilterOasisGroup {
    private float blurRadiusInPixels = 2.0f;
    /**
     * Field initialisers run after the super constructor, so this captures the ring
     * FilterOasisGroup made, and later code can tell it apart from a ring handed in.
     */
    private final GroupFrameBuffer ownFrameBuffer = groupFrameBuffer;

    public FilterOasisBlurFilter() {
        super(initFilters());
    }

    static List<GPUImageFilter> initFilters() {
        ArrayList<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
        filters.add(new GaussianPass(true));
        filters.add(new GaussianPass(false));
        return filters;
    }

    /** From here on the blur draws into the owner's framebuffer; its own one is released. */
    public void setGroupFrameBuffer(GroupFrameBuffer frameBuffer) {
        // Handing back its own ring keeps that ring. Otherwise its buffers are freed and its size
        // is cleared, so it stays not ready until its next size change.
        if (frameBuffer != ownFrameBuffer) {
            ownFrameBuffer.destroyFrameBuffers();
        }
        this.groupFrameBuffer = frameBuffer;
    }

    public float getBlurRadiusInPixels() {
        return blurRadiusInPixels;
    }

    public void setBlurRadiusInPixels(float radius) {
        blurRadiusInPixels = radius;
        // Casts each entry to GaussianPass, which holds for the list that initFilters builds.
        for (GPUImageFilter f : mFilters) {
            ((GaussianPass) f).setRadius(radius);
        }
    }

    /** A framebuffer handed in by the owner is sized by the owner; only its own one is sized here. */
    @Override
    public void onOutputSizeChanged(int width, int height) {
        // Sets the output size directly rather than through the group's method, which would size
        // whatever ring is current.
        mOutputWidth = width;
        mOutputHeight = height;
        if (groupFrameBuffer == ownFrameBuffer) {
            groupFrameBuffer.onOutputSizeChanged(width, height);
        }
        for (GPUImageFilter f : mFilters) {
            f.onOutputSizeChanged(width, height);
        }
    }

    static class GaussianPass extends GPUImageFilter {
        private final boolean horizontal;
        private float radius = 2.0f;
        private int offsetLocation;

        GaussianPass(boolean horizontal) {
            // Five taps sit at 0, ±1.407333 and ±3.294215 steps. The weights 0.204164 + 2×0.304005
            // + 2×0.093913 sum to 1, so overall brightness is kept.
            super("attribute vec4 position;\n" +
                    "attribute vec4 inputTextureCoordinate;\n" +
                    "uniform vec2 singleStepOffset;\n" +
                    "varying vec2 blurCoordinates[5];\n" +
                    "void main()\n" +
                    "{\n" +
                    "    gl_Position = position;\n" +
                    "    blurCoordinates[0] = inputTextureCoordinate.xy;\n" +
                    "    blurCoordinates[1] = inputTextureCoordinate.xy + singleStepOffset * 1.407333;\n" +
                    "    blurCoordinates[2] = inputTextureCoordinate.xy - singleStepOffset * 1.407333;\n" +
                    "    blurCoordinates[3] = inputTextureCoordinate.xy + singleStepOffset * 3.294215;\n" +
                    "    blurCoordinates[4] = inputTextureCoordinate.xy - singleStepOffset * 3.294215;\n" +
                    "}",
                    "uniform sampler2D inputImageTexture;\n" +
                    "varying highp vec2 blurCoordinates[5];\n" +
                    "void main()\n" +
                    "{\n" +
                    "    lowp vec4 sum = texture2D(inputImageTexture, blurCoordinates[0]) * 0.204164;\n" +
                    "    sum += texture2D(inputImageTexture, blurCoordinates[1]) * 0.304005;\n" +
                    "    sum += texture2D(inputImageTexture, blurCoordinates[2]) * 0.304005;\n" +
                    "    sum += texture2D(inputImageTexture, blurCoordinates[3]) * 0.093913;\n" +
                    "    sum += texture2D(inputImageTexture, blurCoordinates[4]) * 0.093913;\n" +
                    "    gl_FragColor = sum;\n" +
                    "}");
            this.horizontal = horizontal;
        }

        @Override
        public void onInit() {
            super.onInit();
            offsetLocation = GLES20.glGetUniformLocation(getProgram(), "singleStepOffset");
        }

        void setRadius(float radius) {
            this.radius = radius;
            updateOffset();
        }

        @Override
        public void onOutputSizeChanged(int width, int height) {
            super.onOutputSizeChanged(width, height);
            // The step is in texture units, so it is recomputed for each new size.
            updateOffset();
        }

        /** The taps reach about 3.3 steps, so a step of radius / 3.3 texels covers the radius. */
        private void updateOffset() {
            // For example, a radius of 2 gives a step of 0.607 texels, and on a width of 1080 dx
            // is about 0.000562, which puts the outer taps 2 pixels out. A horizontal pass keeps
            // dy at 0.
            float step = radius / 3.294215f;
            float dx = horizontal && mOutputWidth > 0 ? step / mOutputWidth : 0f;
            float dy = !horizontal && mOutputHeight > 0 ? step / mOutputHeight : 0f;
            setFloatVec2(offsetLocation, new float[]{dx, dy});
        }
    }
}
