/*
 * Provides an offscreen render target: a framebuffer whose colour attachment is an RGBA texture of
 * the requested size. bind() sends drawing into that framebuffer and activates the copy program,
 * draw() samples an input texture through a 4x4 texture matrix into a rectangle of it, and
 * unbind() returns to the default framebuffer; the filled texture is then read through
 * getTextureId(), for example by RenderToEncoder.draw(RenderCopy, long). Every method issues GL
 * calls, so a GL context must be current on the calling thread, and release() deletes the
 * framebuffer, texture and program.
 */
package jp.quatenex.linecamera.android.shooting.record.resampler;

import android.graphics.Rect;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.linecorp.b612.android.filter.gpuimage.util.GLES20Ex;
import com.linecorp.b612.android.filter.oasis.utils.Size;

import java.nio.FloatBuffer;

public class RenderCopy {
	private static final String TAG = "RenderCopy";
	
	private int   mProgram       = 0;
    private int   maPositionHandle = -1;
    private int   maTexCoordHandle = -1;
    private int   muPosMtxHandle   = -1;
    private int   muTexMtxHandle   = -1;
    private int   muSamplerHandle  = -1;
    /**
     * Interleaved quad data, five floats per vertex: position XYZ followed by texture ST, as the
     * 4*5-byte stride in draw() shows.
     */
    private final FloatBuffer mVtxAttrBuf = GlesUtils.createSquareVertexAttrBuf();
    /**
     * Identity, so the quad's positions reach the vertex shader unchanged and the viewport alone
     * decides where it lands.
     */
    private final float[]   mPosMtx = GlesUtils.createIdentityMatrix();


	/**
	 * One-element arrays because the GL generate and delete calls fill and read arrays; mTextureId
	 * stays -1 until init() generates it.
	 */
	private final int[] mFrameBufferId = {0};
	private final int[] mRenderBufferId = {0};
	private final int[] mTextureId = {-1};
	private Size mFrameBufferSize = new Size();
	/** What draw() reads: a GL_TEXTURE_2D, or a GL_TEXTURE_EXTERNAL_OES of a SurfaceTexture. */
	private final int mInputTarget;

	public RenderCopy(int bufferWidth, int bufferHeight) {
		this(bufferWidth, bufferHeight, GLES20.GL_TEXTURE_2D);
	}

	/**
	 * Callers in this package or subclasses pass GL_TEXTURE_EXTERNAL_OES here to read a
	 * SurfaceTexture; the public constructor fixes GL_TEXTURE_2D.
	 */
	protected RenderCopy(int bufferWidth, int bufferHeight, int inputTarget) {
		mInputTarget = inputTarget;
		init(bufferWidth, bufferHeight);
	}

	private void init(int bufferWidth, int bufferHeight){
		
		// Reports any GL error already pending before setup, tagged with this line's number taken
		// from the stack trace.
		GlesUtils.checkGlError(TAG, (new Throwable()).getStackTrace()[0].getLineNumber());
		
        // vertex shader
        final String vss =
              "attribute vec4 aPosition;\n" +
              "attribute vec4 aTexCoord;\n" +
              "uniform   mat4 uPosMtx;\n" +
              "uniform   mat4 uTexMtx;\n" +
              "varying   vec2 vTexCoord;\n" +
              "void main() {\n" +
              "  gl_Position = uPosMtx * aPosition;\n" +
              "  vTexCoord   = (uTexMtx * aTexCoord).xy;\n" +
              "}\n";

        // fragment shader
        final boolean external = mInputTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        // For an external input the shader enables the OES extension and declares
        // samplerExternalOES, otherwise a plain sampler2D, so the one program always matches
        // mInputTarget.
        final String fss =
              (external ? "#extension GL_OES_EGL_image_external : require\n" : "") +
              "precision mediump float;\n" +
              (external ? "uniform samplerExternalOES uSampler;\n" : "uniform sampler2D uSampler;\n") +
              "varying vec2               vTexCoord;\n" +
              "void main() {\n" +
              "  gl_FragColor = texture2D(uSampler, vTexCoord);\n" +
              "}\n";

        mProgram = GlesUtils.createProgram(this, vss, fss);

        maPositionHandle = GLES20.glGetAttribLocation (mProgram, "aPosition");
        maTexCoordHandle = GLES20.glGetAttribLocation (mProgram, "aTexCoord");
        muPosMtxHandle   = GLES20.glGetUniformLocation(mProgram, "uPosMtx");
        muTexMtxHandle   = GLES20.glGetUniformLocation(mProgram, "uTexMtx");
        muSamplerHandle  = GLES20.glGetUniformLocation(mProgram, "uSampler");

		GLES20Ex.glGenFramebuffers(this, 1, mFrameBufferId, 0);
		GLES20Ex.glGenTextures(this, 1, mTextureId, 0);

		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBufferId[0]);

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId[0]);

		// Nearest filtering when shrinking, linear when enlarging, and edge clamping so samples at
		// the border do not wrap to the opposite side.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // Null data allocates bufferWidth x bufferHeight RGBA storage without uploading any
        // pixels.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bufferWidth, bufferHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

		// Attaching the texture as colour attachment 0 makes everything drawn while this
		// framebuffer is bound land in the texture.
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mTextureId[0], 0);

		// A framebuffer the driver reports incomplete, for example for an unsupported size, ends
		// construction with a RuntimeException.
		if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
			throw new RuntimeException("glCheckFramebufferStatus()");
		}

		// Both bindings are reset so construction leaves the default framebuffer and no 2D texture
		// bound.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

		mFrameBufferSize.set(bufferWidth, bufferHeight);
		GlesUtils.checkGlError(TAG, (new Throwable()).getStackTrace()[0].getLineNumber());
		Log.d(TAG, "init");
	}

	public void release(){
		GlesUtils.checkGlError(TAG, (new Throwable()).getStackTrace()[0].getLineNumber());
		GLES20Ex.glDeleteFramebuffers(this, 1, mFrameBufferId, 0);
		GLES20Ex.glDeleteTextures(this, 1, mTextureId, 0);
		GlesUtils.checkGlError(TAG, (new Throwable()).getStackTrace()[0].getLineNumber());
		GLES20Ex.glDeleteProgram(this, mProgram);
		mProgram = 0;
		Log.d(TAG, "release");
	}

	public int getTextureId(){
		return mTextureId[0];
	}

	public Size getFrameBufferSize(){
		return mFrameBufferSize;
	}

	/**
	 * Works on whichever framebuffer is bound at the time, over this buffer's full size, so call
	 * bind() first to clear this one.
	 */
	public void clear(){
		GlesUtils.checkGlError(TAG, (new Throwable()).getStackTrace()[0].getLineNumber());

		// キャンバスを初期化する
		GLES20.glViewport(0, 0, mFrameBufferSize.width, mFrameBufferSize.height);
		GLES20.glClearColor(0, 0, 0, 1.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		GlesUtils.checkGlError(TAG, (new Throwable()).getStackTrace()[0].getLineNumber());
		Log.d(TAG, "clear");
	}

	/**
	 * Must precede draw(), which neither binds the framebuffer nor selects the program; with clear
	 * true the buffer is first filled with opaque black.
	 */
	public void bind(boolean clear) {
		GlesUtils.checkGlError(TAG, (new Throwable()).getStackTrace()[0].getLineNumber());
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBufferId[0]);
		GLES20.glViewport(0, 0, mFrameBufferSize.width, mFrameBufferSize.height);
		if (clear){
			GLES20.glClearColor(0, 0, 0, 1.0f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		}

		GLES20.glUseProgram(mProgram);
		GlesUtils.checkGlError(TAG, (new Throwable()).getStackTrace()[0].getLineNumber());
	}

	/**
	 * Only the GL_TEXTURE_2D binding is reset; an external texture bound by draw() stays bound on
	 * its own target.
	 */
	public void unbind() {
		GlesUtils.checkGlError(TAG, (new Throwable()).getStackTrace()[0].getLineNumber());
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glUseProgram(0);
		GlesUtils.checkGlError(TAG, (new Throwable()).getStackTrace()[0].getLineNumber());
	}

	/**
	 * drawRegion is used directly as a GL viewport, whose origin is bottom-left, so Rect(0, 0,
	 * 640, 480) covers the lower-left 640 x 480 pixels; textureTransfromMatrix must hold 16
	 * floats.
	 */
	public void draw(int inputTexture, float[] textureTransfromMatrix, Rect drawRegion) {
        GlesUtils.checkGlError(TAG, (new Throwable()).getStackTrace()[0].getLineNumber());
        GLES20.glViewport(drawRegion.left, drawRegion.top, drawRegion.width(), drawRegion.height());
        // 四角形の頂点データ(vertex position)と、テクスチャ座標(texture coordinate)をセット
        mVtxAttrBuf.position(0);
        GLES20.glVertexAttribPointer(maPositionHandle, 3, GLES20.GL_FLOAT, false, 4*5, mVtxAttrBuf);
        GLES20.glEnableVertexAttribArray(maPositionHandle);
        // Offset 3 skips XYZ so the texture attribute starts at the ST pair of the first vertex.
        mVtxAttrBuf.position(3);
        GLES20.glVertexAttribPointer(maTexCoordHandle, 2, GLES20.GL_FLOAT, false, 4*5, mVtxAttrBuf);
        GLES20.glEnableVertexAttribArray(maTexCoordHandle);

        // uniform 行列のセット
        GLES20.glUniformMatrix4fv(muPosMtxHandle, 1, false, mPosMtx, 0);
        GLES20.glUniformMatrix4fv(muTexMtxHandle, 1, false, textureTransfromMatrix, 0);

        // テクスチャユニットをセットアップして、テクスチャオブジェクトをbind
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // テクスチャユニット0を指定
        GLES20.glBindTexture(mInputTarget, inputTexture);
        // texUnit 0 top = テクスチャオブジェクト
        GLES20.glUniform1i(muSamplerHandle, 0);
        // texUnit 0を指定
        // 四角形を描画
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlesUtils.checkGlError(TAG, (new Throwable()).getStackTrace()[0].getLineNumber());
	}
}
