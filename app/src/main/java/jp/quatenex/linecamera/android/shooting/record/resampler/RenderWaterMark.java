/*
 * Draws a 2D texture alpha-blended into a chosen rectangle of the currently bound framebuffer,
 * mapping its texture coordinates through a 3x3 matrix. It owns its program and a quad buffer
 * whose vertices carry homogeneous positions and UVQ coordinates, so the matrix can translate as
 * well as scale; release() deletes the program.
 */
package jp.quatenex.linecamera.android.shooting.record.resampler;

import android.opengl.GLES20;

import com.linecorp.b612.android.filter.gpuimage.util.GLES20Ex;
import com.linecorp.b612.android.filter.oasis.utils.Size;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class RenderWaterMark {
	private static final String TAG = "RenderWaterMark";

    private int   mProgram       = 0;
    private int   maPositionHandle = -1;
    private int   maTexCoordHandle = -1;
    private int   muTexMtxHandle   = -1;
    private int   muSamplerHandle  = -1;
    /**
     * Seven floats per vertex, XYZW then UVQ, built by createSquareVertexAttrBuf().
     */
    private final FloatBuffer   mVtxBuf = createSquareVertexAttrBuf();

	private Size mScreenSize = new Size();

	public RenderWaterMark(int screenWidth, int screenHeight) {
		init(screenWidth, screenHeight);
	}

	private void init(int screenWidth, int screenHeight){
		
		GlesUtils.checkGlError(TAG, (new Throwable()).getStackTrace()[0].getLineNumber());
		
        // vertex shader
        final String vss =
              "attribute vec4 aPosition;\n" +
              "attribute vec3 aTexCoord;\n" +
              "uniform   mat3 uTexMtx;\n" +
              "varying   vec2 vTexCoord;\n" +
              "void main() {\n" +
              "  gl_Position = aPosition;\n" +
              "  vTexCoord   = (uTexMtx * aTexCoord).xy;\n" +
              "}\n";

        // fragment shader
        final String fss =
              "precision mediump float;\n" +
              "uniform sampler2D uSampler;\n" +
              "varying vec2 vTexCoord;\n" +
              "void main() {\n" +
              "  gl_FragColor = texture2D(uSampler, vTexCoord);\n" +
              "}\n";

        mProgram = GlesUtils.createProgram(this, vss, fss);

        maPositionHandle = GLES20.glGetAttribLocation (mProgram, "aPosition");
        maTexCoordHandle = GLES20.glGetAttribLocation (mProgram, "aTexCoord");
        muTexMtxHandle   = GLES20.glGetUniformLocation(mProgram, "uTexMtx");
        muSamplerHandle  = GLES20.glGetUniformLocation(mProgram, "uSampler");

		GlesUtils.checkGlError(TAG, (new Throwable()).getStackTrace()[0].getLineNumber());
		mScreenSize.set(screenWidth, screenHeight);
	}

	public void release(){
		GLES20Ex.glDeleteProgram(this, mProgram);
		mProgram = 0;
	}
	
	/**
	 * Four vertices in triangle-strip order (bottom-left, bottom-right, top-left, top-right), 28
	 * floats in 112 bytes of direct native-order memory as GL vertex pointers require; Q is 1 so
	 * the matrix's third column acts as a translation.
	 */
	public static FloatBuffer createSquareVertexAttrBuf(){
        // 頂点(position)と座標(texture coordinate)をセット
        final float[] vertex_attr = {
                // X    Y    Z   W   U   V   Q
                  -1F, -1F, 0F, 1F, 0F, 0F, 1F,
                   1F, -1F, 0F, 1F, 1F, 0F, 1F,
                  -1F,  1F, 0F, 1F, 0F, 1F, 1F,
                   1F,  1F, 0F, 1F, 1F, 1F, 1F
        };
        ByteBuffer mVtxAttrBb = ByteBuffer.allocateDirect(vertex_attr.length * 4);
        mVtxAttrBb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = mVtxAttrBb.asFloatBuffer();
        fb.put(vertex_attr);
        fb.position(0);
        return fb;
	}

	/**
	 * The quad fills the viewport (sx, sy, width, height) with GL's bottom-left origin;
	 * textureTransfromMatrix holds 9 floats in column-major order, so {1,0,0, 0,1,0, 0.5,0,1}
	 * shifts U by 0.5 and a vertex with U 0 samples at 0.5.
	 */
	public void draw(int inputTexture, float[] textureTransfromMatrix, int sx, int sy, int width, int height) {
		GlesUtils.checkGlError(TAG, (new Throwable()).getStackTrace()[0].getLineNumber());

		// 描画
        GLES20.glViewport(sx, sy, width, height);
        GLES20.glUseProgram(mProgram);

        // 四角形の頂点データ(vertex position)と、テクスチャ座標(texture coordinate)をセット
        mVtxBuf.position(0);
        GLES20.glVertexAttribPointer(maPositionHandle, 4, GLES20.GL_FLOAT, false, 4*7, mVtxBuf);
        GLES20.glEnableVertexAttribArray(maPositionHandle);
        // Offset 4 skips XYZW to the UVQ triple, while the 4*7-byte stride steps one whole vertex.
        mVtxBuf.position(4);
        GLES20.glVertexAttribPointer(maTexCoordHandle, 3, GLES20.GL_FLOAT, false, 4*7, mVtxBuf);
        GLES20.glEnableVertexAttribArray(maTexCoordHandle);

        GLES20.glUniformMatrix3fv(muTexMtxHandle, 1, false, textureTransfromMatrix, 0);

        // テクスチャユニットをセットアップして、テクスチャオブジェクトをbind
        GLES20.glUniform1i(muSamplerHandle, 0);  // texUnit 0 を指定
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);

        // 四角形を描画
        GLES20.glEnable(GLES20.GL_BLEND);
        // Standard alpha blending: a watermark texel with alpha 0.25 contributes 25% of its colour
        // and keeps 75% of what is already there.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Blending is switched off again and the texture unbound so later draws in the same
        // context do not inherit them.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GlesUtils.checkGlError(TAG, (new Throwable()).getStackTrace()[0].getLineNumber());
	}
}
