package com.linecorp.b612.android.filter.oasis;

import android.opengl.GLES20;

import com.linecorp.b612.android.filter.gpuimage.OpenGlUtils;
import com.linecorp.b612.android.filter.gpuimage.util.GLES20Ex;

/**
 * A ring of offscreen framebuffers for a filter group: each bind() takes the next one, so a pass
 * can read the texture that the pass before it wrote.
 */
public class GroupFrameBuffer {
    private final int count;
    private int[] frameBuffers;
    private int[] frameBufferTextures;
    private int width;
    private int height;
    private int current = -1;

    public GroupFrameBuffer(int count) {
        this.count = count;
    }

    public void onOutputSizeChanged(int width, int height) {
        if (frameBuffers != null && this.width == width && this.height == height) {
            return;
        }
        destroyFrameBuffers();
        this.width = width;
        this.height = height;
        frameBuffers = new int[count];
        frameBufferTextures = new int[count];
        for (int i = 0; i < count; i++) {
            GLES20Ex.glGenFramebuffers(this, 1, frameBuffers, i);
            GLES20Ex.glGenTextures(this, 1, frameBufferTextures, i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTextures[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, frameBufferTextures[i], 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
        current = -1;
    }

    public boolean isReady() {
        return frameBuffers != null;
    }

    /** Binds the next framebuffer of the ring and sets the viewport to its size. */
    public void bind() {
        current = (current + 1) % count;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[current]);
        GLES20.glViewport(0, 0, width, height);
    }

    /** Unbinds and returns the texture that the last bind() drew into. */
    public int unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return current < 0 ? OpenGlUtils.NO_TEXTURE : frameBufferTextures[current];
    }

    public int getFrameBufferWidth() {
        return width;
    }

    public int getFrameBufferHeight() {
        return height;
    }

    public void destroyFrameBuffers() {
        if (frameBufferTextures != null) {
            GLES20Ex.glDeleteTextures(this, frameBufferTextures.length, frameBufferTextures, 0);
            frameBufferTextures = null;
        }
        if (frameBuffers != null) {
            GLES20Ex.glDeleteFramebuffers(this, frameBuffers.length, frameBuffers, 0);
            frameBuffers = null;
        }
        current = -1;
    }
}
