/*
 * This is a final pass that draws a texture unchanged to the current surface. It first sets the GL
 * viewport to a stored rectangle, or to the full output size when none is stored. The sized draw
 * overload sets the rectangle for one call only and puts the previous value back afterwards.
 */
package com.linecorp.b612.android.filter.oasis.filter;

import android.graphics.Rect;
import android.opengl.GLES20;

import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;

import java.nio.FloatBuffer;

/**
 * Draws the final texture to the current surface, inside the display rect (the whole surface
 * when none is set).
 */
public class FilterOasisScreenDisplayFilter extends GPUImageFilter {
    private Rect screenDisplayRect;

    public FilterOasisScreenDisplayFilter() {
        super(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public void setScreenDisplayRect(Rect rect) {
        // This stores a copy, so later changes to the caller's Rect do not move the viewport; null
        // clears the rectangle.
        screenDisplayRect = rect == null ? null : new Rect(rect);
    }

    public Rect getScreenDisplayRect() {
        return screenDisplayRect;
    }

    @Override
    protected int onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        if (screenDisplayRect != null) {
            GLES20.glViewport(screenDisplayRect.left, screenDisplayRect.top,
                    screenDisplayRect.width(), screenDisplayRect.height());
        } else {
            GLES20.glViewport(0, 0, getOutputWidth(), getOutputHeight());
        }
        return super.onDraw(textureId, cubeBuffer, textureBuffer);
    }

    /** Draws over a surface of the given size. */
    public int draw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, int width, int height) {
        Rect previousRect = screenDisplayRect;
        setScreenDisplayRect(new Rect(0, 0, width, height));
        try {
            return draw(textureId, cubeBuffer, textureBuffer);
        } finally {
            // The previous rect is assigned back directly, not through the setter, and the finally
            // block does this even when draw throws.
            screenDisplayRect = previousRect;
        }
    }
}
