package com.linecorp.b612.android.filter.oasis;

import android.opengl.GLES20;

import com.linecorp.b612.android.filter.gpuimage.OpenGlUtils;
import com.linecorp.b612.android.filter.gpuimage.util.GLES20Ex;

/**
 * A ring of offscreen framebuffers for a filter group. Each bind() takes the next one, so within
 * one frame a pass's output stays readable for the next (capacity - 1) passes; rewind() starts
 * the ring again for a new frame. A framebuffer is made the first time the ring reaches it.
 */
public class GroupFrameBuffer {
    private final int capacity;
    private final int[] frameBuffers;
    private final int[] frameBufferTextures;
    private final boolean[] made;
    private int width;
    private int height;
    private int current = -1;

    public GroupFrameBuffer(int capacity) {
        this.capacity = capacity;
        frameBuffers = new int[capacity];
        frameBufferTextures = new int[capacity];
        made = new boolean[capacity];
    }

    /** A new size drops the framebuffers made for the old one. */
    public void onOutputSizeChanged(int width, int height) {
        if (this.width == width && this.height == height) {
            return;
        }
        destroyFrameBuffers();
        this.width = width;
        this.height = height;
    }

    /** Ready once a size is known. */
    public boolean isReady() {
        return width > 0 && height > 0;
    }

    public void rewind() {
        current = -1;
    }

    /** Binds the next framebuffer of the ring and sets the viewport to its size. */
    public void bind() {
        current = (current + 1) % capacity;
        if (!made[current]) {
            make(current);
        }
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

    private void make(int i) {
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
        made[i] = true;
    }

    public void destroyFrameBuffers() {
        for (int i = 0; i < capacity; i++) {
            if (made[i]) {
                GLES20Ex.glDeleteTextures(this, 1, frameBufferTextures, i);
                GLES20Ex.glDeleteFramebuffers(this, 1, frameBuffers, i);
                made[i] = false;
            }
        }
        width = 0;
        height = 0;
        current = -1;
    }
}
