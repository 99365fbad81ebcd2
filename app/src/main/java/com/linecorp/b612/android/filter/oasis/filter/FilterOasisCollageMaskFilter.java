/*
 * Draws the input image unchanged over the whole target and, when a narrower or shorter region is
 * set, paints solid-colour strips over the two bands outside that region. The outer group class
 * only wraps one CollageMaskFilter and forwards region updates to it. Regions arrive in 0..1 image
 * coordinates. adjustMaskRegion turns them into clip-space strip vertices and sets isNeedMask,
 * which both onDraw and needToDraw read. The two 1x1 mask textures are built later on the draw
 * queue, and onDraw picks the opaque or the translucent one from the TakeModel section layout
 * index.
 */
package com.linecorp.b612.android.filter.oasis.filter;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;
import com.linecorp.b612.android.filter.gpuimage.OpenGlUtils;
import com.linecorp.b612.android.filter.gpuimage.util.GLES20Ex;
import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import jp.quatenex.linecamera.android.shooting.controller.TakeModel;

public class FilterOasisCollageMaskFilter extends FilterOasisGroup {
    CollageMaskFilter mFilter;

    public FilterOasisCollageMaskFilter(TakeModel takeModel, int transparentMaskColor, int opaqueMaskColor) {
        // The starting region is the whole 0..1 frame, and the constructor only stores it, so no
        // strip is built until updateMaskFilter passes a different rect.
        super(initFilter(takeModel, new RectF(0.0f, 0.0f, 1.0f, 1.0f), transparentMaskColor, opaqueMaskColor));
        // initFilter puts the mask filter at index 0 of the list, so this cast finds it there.
        mFilter = (CollageMaskFilter) mFilters.get(0);
    }

    public static ArrayList<GPUImageFilter> initFilter(TakeModel takeModel, RectF region, int transparentMaskColor,
                                                       int opaqueMaskColor) {
        ArrayList<GPUImageFilter> filters = new ArrayList();
        filters.add(new CollageMaskFilter(takeModel, region, transparentMaskColor, opaqueMaskColor));
        return filters;
    }

    /**
     * Forwards to the single mask filter; the strips are rebuilt only when the rect differs from
     * the last one applied.
     */
    public void updateMaskFilter(RectF region) {
        mFilter.updateMaskRegion(region);
    }

    static class CollageMaskFilter extends GPUImageFilter {
        /**
         * The strips are four clip-space x,y vertices each. The first covers the band left of (or
         * below) the region, the second the band right of (or above) it.
         */
        private float[] firstMaskVertices;
        private float[] secondMaskVertices;
        private FloatBuffer firstMaskVertexBuffer;
        private FloatBuffer secondMaskVertexBuffer;
        /**
         * Set by adjustMaskRegion. It is false while the region spans the full frame on both axes,
         * and onDraw then draws no strips.
         */
        private boolean isNeedMask;
        private Bitmap mTransparentMaskBitmap;
        private Bitmap mOpaqueMaskBitmap;
        /**
         * Both ids stay NO_TEXTURE until the queued load creates the 1x1 textures, and
         * releaseMaskTexture sets them back to NO_TEXTURE.
         */
        private int transparentMaskTextureId = OpenGlUtils.NO_TEXTURE;
        private int opaqueMaskTextureId = OpenGlUtils.NO_TEXTURE;

        private final TakeModel takeModel;
        private final int transparentMaskColor;
        private final int opaqueMaskColor;

        /**
         * The last region applied, compared against in updateMaskRegion; it holds the caller's
         * RectF reference.
         */
        private RectF mMaskRegion;

        public CollageMaskFilter(TakeModel takeModel, RectF region, int maskColor, int opaqueMaskColor) {
            super("attribute vec4 position;\n" +
                    "attribute vec4 inputTextureCoordinate;\n" +
                    " \n" +
                    "varying vec2 textureCoordinate;\n" +
                    " \n" +
                    "void main()\n" +
                    "{\n" +
                    "    gl_Position = position;\n" +
                    "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                    "}", "varying highp vec2 textureCoordinate;\n" +
                    " \n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    " \n" +
                    "void main()\n" +
                    "{\n" +
                    "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "}");

            firstMaskVertices = new float[8];
            secondMaskVertices = new float[8];
            isNeedMask = false;
            mTransparentMaskBitmap = null;
            mOpaqueMaskBitmap = null;

            this.takeModel = takeModel;
            this.mMaskRegion = region;
            this.transparentMaskColor = maskColor;
            this.opaqueMaskColor = opaqueMaskColor;
        }

        @Override
        public void onInit() {
            super.onInit();

            if (transparentMaskTextureId == OpenGlUtils.NO_TEXTURE || opaqueMaskTextureId == OpenGlUtils.NO_TEXTURE) {
                // The load needs the GL context, so it is queued. updateMaskTexture queues a
                // second runnable, so the textures are made when the draw queue runs that inner
                // task.
                runOnDraw(new Runnable() {
                    @Override
                    public void run() {
                        updateMaskTexture();
                    }
                });
            }
            updateMaskRegion(mMaskRegion);
        }

        private void updateMaskTexture() {
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    // mask transparent
                    releaseMaskTexture();

                    // Each mask is a single ARGB_8888 pixel of the given colour. Sampled at any
                    // texture coordinate it yields that colour, so the strip draws can reuse the
                    // image's texture coordinates.
                    mTransparentMaskBitmap = Bitmap.createBitmap(new int[]{transparentMaskColor}, 1, 1, Bitmap.Config.ARGB_8888);
                    transparentMaskTextureId = OpenGlUtils.loadTexture(this, mTransparentMaskBitmap, transparentMaskTextureId, false);

                    // mask opaque
                    mOpaqueMaskBitmap = Bitmap.createBitmap(new int[]{opaqueMaskColor}, 1, 1, Bitmap.Config.ARGB_8888);
                    opaqueMaskTextureId = OpenGlUtils.loadTexture(this, mOpaqueMaskBitmap, opaqueMaskTextureId, false);
                }
            });
        }

        /**
         * NO_TEXTURE marks "no texture"; resetting it lets onInit reload the textures and stops them being
         * deleted twice.
         */
        private void releaseMaskTexture() {
            if(transparentMaskTextureId != OpenGlUtils.NO_TEXTURE) {
                GLES20Ex.glDeleteTextures(this, 1, new int[]{transparentMaskTextureId}, 0);
                transparentMaskTextureId = OpenGlUtils.NO_TEXTURE;
            }
            if(opaqueMaskTextureId != OpenGlUtils.NO_TEXTURE) {
                GLES20Ex.glDeleteTextures(this, 1, new int[]{opaqueMaskTextureId}, 0);
                opaqueMaskTextureId = OpenGlUtils.NO_TEXTURE;
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // The ids go back to NO_TEXTURE, so a later onInit queues the textures to be made
            // again.
            releaseMaskTexture();
        }

        @Override
        public boolean needToDraw() {
            return isNeedMask;
        }

        @Override
        protected int onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
            int res = 0;
            GLES20.glUseProgram(mGLProgId);
            // Queued tasks, such as the mask texture load, run with this program bound and before
            // anything is drawn.
            runPendingOnDrawTasks();
            if (!isInitialized()) {
                // -1 reports that the filter is not initialized, and nothing is drawn.
                res = -1;
            } else {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                GLES20.glUniform1i(mGLUniformTexture, 0);
                ((Buffer) cubeBuffer).position(0);
                GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
                GLES20.glEnableVertexAttribArray(mGLAttribPosition);
                ((Buffer) textureBuffer).position(0);
                GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
                GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);

                GLES20.glEnable(GLES20.GL_BLEND);
                // ONE/ZERO writes the source as is, so the image replaces the target, alpha
                // included.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GLES20.glDisable(GLES20.GL_BLEND);

                int maskTextureId;
                int sFactor;
                int dFactor;
                if (isNeedMask) {
                    // Layout index -1 selects the opaque colour, which replaces the covered
                    // pixels. Any other index selects the transparent colour, blended as mask +
                    // image*(1 - maskAlpha). For example, a mask alpha of 0.25 keeps 75% of the
                    // image and adds the mask colour.
                    if(takeModel.getSectionLayoutIndex() == -1) {
                        maskTextureId = opaqueMaskTextureId;
                        sFactor = GLES20.GL_ONE;
                        dFactor = GLES20.GL_ZERO;
                    } else {
                        maskTextureId = transparentMaskTextureId;
                        sFactor = GLES20.GL_ONE;
                        dFactor = GLES20.GL_ONE_MINUS_SRC_ALPHA;
                    }
                    // first mask strip
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTextureId);
                    ((Buffer) firstMaskVertexBuffer).position(0);
                    // Only the position attribute is switched to the strip vertices. The texture
                    // coordinate array from the image draw stays enabled for both strips.
                    GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, firstMaskVertexBuffer);

                    GLES20.glBlendFunc(sFactor, dFactor);
                    GLES20.glEnable(GLES20.GL_BLEND);
                    // The strip vertices run bottom-left, bottom-right, top-left, top-right, so
                    // four vertices as a triangle strip fill the rectangle.
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                    GLES20.glDisable(GLES20.GL_BLEND);

                    // second mask strip
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTextureId);
                    ((Buffer) secondMaskVertexBuffer).position(0);
                    GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, secondMaskVertexBuffer);
                    GLES20.glEnable(GLES20.GL_BLEND);
                    GLES20.glBlendFunc(sFactor, dFactor);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                    GLES20.glDisable(GLES20.GL_BLEND);
                }

                // Disabling the attributes and unbinding the texture keeps the next filter's draw
                // from inheriting them.
                GLES20.glDisableVertexAttribArray(mGLAttribPosition);
                GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            }
            return res;
        }

        public void updateMaskRegion(RectF region) {
            // RectF.equals compares the four coordinates, so an equal-valued region skips
            // rebuilding the buffers.
            if(!mMaskRegion.equals(region)) {
                adjustMaskRegion(region);
            }
        }

        public void adjustMaskRegion(RectF region) {
            RectF normalizedRegion = new RectF();

            // Scaling by 2 and then shifting by -1 maps 0..1 onto clip space -1..1. For example,
            // left 0.25 and right 0.75 become -0.5 and 0.5.
            Matrix sMatrix = new Matrix();
            sMatrix.setScale(2, 2);
            sMatrix.postTranslate(-1, -1);
            sMatrix.mapRect(normalizedRegion, region);

            // Cleared first, so a region covering the full frame turns the mask off.
            isNeedMask = false;

            // Width is tested first. If the region is narrower than the frame, only the left and
            // right strips are built and its height is ignored. A width of 1.0 gives strips at x
            // -1..-0.5 and x 0.5..1, both at full height.
            if(normalizedRegion.width() < 2.0f) {
                isNeedMask = true;
                firstMaskVertices[0] = -1.0f; firstMaskVertices[1] = -1.0f;
                firstMaskVertices[2] = normalizedRegion.left; firstMaskVertices[3] = -1.0f;
                firstMaskVertices[4] = -1.0f;firstMaskVertices[5] = 1.0f;
                firstMaskVertices[6] = normalizedRegion.left;firstMaskVertices[7] = 1.0f;

                secondMaskVertices[0] = normalizedRegion.right;secondMaskVertices[1] = -1.0f;
                secondMaskVertices[2] = 1.0f; secondMaskVertices[3] = -1.0f;
                secondMaskVertices[4] = normalizedRegion.right; secondMaskVertices[5] = 1.0f;
                secondMaskVertices[6] = 1.0f; secondMaskVertices[7] = 1.0f;
            } else if(normalizedRegion.height() < 2.0f) {
                isNeedMask = true;
                firstMaskVertices[0] = -1.0f;firstMaskVertices[1] = -1.0f;
                firstMaskVertices[2] = 1.0f;firstMaskVertices[3] = -1.0f;
                firstMaskVertices[4] = -1.0f;firstMaskVertices[5] = -normalizedRegion.bottom;
                firstMaskVertices[6] = 1.0f;firstMaskVertices[7] = -normalizedRegion.bottom;

                secondMaskVertices[0] = -1.0f;secondMaskVertices[1] = -normalizedRegion.top;
                secondMaskVertices[2] = 1.0f;secondMaskVertices[3] = -normalizedRegion.top;
                secondMaskVertices[4] = -1.0f;secondMaskVertices[5] = 1.0f;
                secondMaskVertices[6] = 1.0f;secondMaskVertices[7] = 1.0f;
            }

            // Both buffers are rebuilt on every call, even when isNeedMask stays false. Each holds
            // 8 floats of 4 bytes in a direct buffer with native order, which
            // glVertexAttribPointer reads.
            firstMaskVertexBuffer = ByteBuffer.allocateDirect(firstMaskVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            ((Buffer) firstMaskVertexBuffer.put(firstMaskVertices)).position(0);

            secondMaskVertexBuffer = ByteBuffer.allocateDirect(secondMaskVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            ((Buffer) secondMaskVertexBuffer.put(secondMaskVertices)).position(0);

            mMaskRegion = region;
        }
    }
}
