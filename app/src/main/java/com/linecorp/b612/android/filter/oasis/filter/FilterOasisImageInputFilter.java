/*
 * Feeds a source texture into the filter chain through a single-filter group, dividing each
 * pixel's colour by its alpha. The group forwards setTextureTransformMatrix to its
 * SurfaceTextureInputFilter. That filter turns the given float array into the buffer of per-vertex
 * texture coordinates that onDraw uses, and onInit resets it to
 * TextureRotationUtil.TEXTURE_NO_ROTATION.
 */
package com.linecorp.b612.android.filter.oasis.filter;

import android.opengl.GLES20;

import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;
import com.linecorp.b612.android.filter.gpuimage.util.TextureRotationUtil;
import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class FilterOasisImageInputFilter extends FilterOasisGroup {
    SurfaceTextureInputFilter mFilter;

    public FilterOasisImageInputFilter() {
        super(initFilter());
        // initFilter puts the input filter at index 0 of the list, so this cast finds it there.
        mFilter = (SurfaceTextureInputFilter) mFilters.get(0);
    }

    public static ArrayList<GPUImageFilter> initFilter() {
        ArrayList<GPUImageFilter> filters = new ArrayList();
        filters.add(new SurfaceTextureInputFilter());
        return filters;
    }
    /**
     * The array is used as x,y texture coordinates, two floats per vertex for the four-vertex
     * strip, not as a matrix. A call made before init is replaced by the default in onInit.
     */
    public void setTextureTransformMatrix(float[] mtx) {
        mFilter.setTextureTransformMatrix(mtx);
    }

    static class SurfaceTextureInputFilter extends GPUImageFilter {
        private FloatBuffer mTextureTransformMatrix;

        public SurfaceTextureInputFilter() {
            // The fragment shader divides rgb by alpha, so the premultiplied (0.4, 0.2, 0.1, 0.5)
            // becomes (0.8, 0.4, 0.2, 0.5).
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
                    "     lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "     \n" +
                    "     gl_FragColor = vec4(textureColor.rgb / textureColor.a, textureColor.a);\n" +
                    "}");
        }

        @Override
        public void onInit() {
            super.onInit();
            // This overwrites anything set before init, so custom coordinates must be set after
            // onInit.
            setTextureTransformMatrix(TextureRotationUtil.TEXTURE_NO_ROTATION);
        }

        public void setTextureTransformMatrix(float[] mTextureTransformMatrix) {
            // Each float takes 4 bytes in a direct buffer with native order, and the position is
            // reset to 0 so GL reads from the first vertex.
            this.mTextureTransformMatrix = ByteBuffer.allocateDirect(mTextureTransformMatrix.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            ((Buffer) this.mTextureTransformMatrix.put(mTextureTransformMatrix)).position(0);
        }

        @Override
        protected int onDraw(int srcBuff, FloatBuffer vPos, FloatBuffer vTex) {
            int ret = 0;
            // The viewport is reset to the output size on every draw, so the quad always fills the
            // whole output.
            GLES20.glViewport(0, 0, getOutputWidth(), getOutputHeight());
            GLES20.glUseProgram(mGLProgId);
            runPendingOnDrawTasks();
            if (!isInitialized()) {
                ret = -1;
            } else {

                ((Buffer) vPos).position(0);
                GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, vPos);
                GLES20.glEnableVertexAttribArray(mGLAttribPosition);
                ((Buffer) vTex).position(0);
                // The texture coordinates come from mTextureTransformMatrix and not from vTex;
                // vTex is only rewound.
                GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, mTextureTransformMatrix);

                GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, srcBuff);

                GLES20.glUniform1i(mGLUniformTexture, 0);
                // Four vertices drawn as a triangle strip form the full quad.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GLES20.glDisableVertexAttribArray(mGLAttribPosition);
                GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            }
            return ret;
        }
    }
}
