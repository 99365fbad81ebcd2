/*
 * Owns at most one offscreen framebuffer whose colour attachment is an RGBA texture of a chosen
 * size. Creating it first frees any previous pair; binding it directs rendering into it with a
 * matching viewport, and unbinding returns to the default framebuffer. getTextureId exposes the
 * result for sampling elsewhere, and destroy frees both GL objects and can be called any number of
 * times.
 */
package com.linecorp.b612.android.filter.gpuimage.util;

import android.opengl.GLES20;

import com.linecorp.b612.android.filter.gpuimage.OpenGlUtils;

/**
 * One offscreen framebuffer with a colour texture.
 */
public class FrameBufferUtil {
    private int[] frameBuffers = null;
    private int[] frameBufferTextures = null;
    private int width;
    private int height;

    public void createFrameBuffer(int width, int height, int textureUnit, boolean linear) {
        // Recreating at a new size frees the old texture and framebuffer first, so an instance
        // never holds more than one of each.
        destroyFramebuffer();
        this.width = width;
        this.height = height;
        frameBuffers = new int[1];
        frameBufferTextures = new int[1];
        GLES20Ex.glGenFramebuffers(this, 1, frameBuffers, 0);
        GLES20Ex.glGenTextures(this, 1, frameBufferTextures, 0);
        // The chosen unit is left active after this call. The texture is allocated without pixel
        // data, so its contents are undefined until something is drawn into it.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTextures[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        int filter = linear ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, frameBufferTextures[0], 0);
        // Both bindings are reset so that creation leaves no framebuffer or texture bound for the
        // next draw.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void bindFrameBuffer() {
        // Does nothing before create or after destroy, leaving the current framebuffer and
        // viewport as they were.
        if (frameBuffers != null) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0]);
            GLES20.glViewport(0, 0, width, height);
        }
    }

    public void unbindFrameBuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public int getTextureId() {
        return frameBufferTextures == null ? OpenGlUtils.NO_TEXTURE : frameBufferTextures[0];
    }

    public void destroyFramebuffer() {
        if (frameBufferTextures != null) {
            GLES20Ex.glDeleteTextures(this, 1, frameBufferTextures, 0);
            frameBufferTextures = null;
        }
        if (frameBuffers != null) {
            GLES20Ex.glDeleteFramebuffers(this, 1, frameBuffers, 0);
            frameBuffers = null;
        }
    }
}
