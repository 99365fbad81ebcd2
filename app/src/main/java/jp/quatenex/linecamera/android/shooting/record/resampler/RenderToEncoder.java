/*
 * Copies a 2D texture onto the MovieEncoder's EGL surface and submits it as a frame with a
 * timestamp. Every public entry saves the thread's current EGL display, surfaces and context,
 * makes the encoder's context current, builds the shader program when firstTimeSetup() reports a
 * first use, does its work, and then restores the saved state, so the caller's own rendering
 * context is left current afterwards. start() submits one frame at time 0 without drawing, the
 * draw methods render a full-surface quad first, and stop() stops the encoder and deletes the
 * program.
 */
package jp.quatenex.linecamera.android.shooting.record.resampler;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;

import com.linecorp.b612.android.filter.gpuimage.util.GLES20Ex;
import com.linecorp.b612.android.filter.oasis.utils.Size;

import java.nio.FloatBuffer;

@TargetApi(17)
public class RenderToEncoder implements RendererInterface{
	private static final String TAG = "RenderToEncoder";
	
	private int   mProgram       = 0;
    private int   maPositionHandle = -1;
    private int   maTexCoordHandle = -1;
    private int   muSamplerHandle  = -1;
    
    /**
     * Interleaved quad data, XYZ then ST per vertex, read with the 4*5-byte stride below.
     */
    private final FloatBuffer   mVtxAttrBuf = GlesUtils.createSquareVertexAttrBuf();

    /**
     * EGL state of the calling thread, captured by saveRenderState() and reinstated by
     * restoreRenderState() around each encoder access.
     */
    private EGLDisplay 			mSavedEglDisplay 		= null;
	private EGLSurface 			mSavedEglDrawSurface 	= null;
	private EGLSurface 			mSavedEglReadSurface 	= null;
	private EGLContext 			mSavedEglContext 		= null;
	/**
	 * Encoder surface size, filled by init() and used for every viewport in the draw methods.
	 */
	private Size 				mmSurfaceSize;
	/**
	 * Set once the program is built in the encoder's context and cleared by stop().
	 */
	private boolean 				isPrepared = false;
	
	private MovieEncoder mEncoder;

	public RenderToEncoder(MovieEncoder encoder) {
        mEncoder = encoder;        
		Log.d(TAG, "create");
	}
	
	/**
	 * Runs with the encoder's context current, so the program belongs to that context; the shader
	 * applies no matrix, so positions and texture coordinates pass through as stored and the input
	 * is copied without flipping.
	 */
	private void init() {		
		GlesUtils.checkGlError(TAG, (new Throwable()).getStackTrace()[0].getLineNumber());
		
        // vertex shader
        final String vss =
              "attribute vec4 aPosition;\n" +
              "attribute vec4 aTexCoord;\n" +
              "varying   vec2 vTexCoord;\n" +
              "void main() {\n" +
              "  gl_Position = aPosition;\n" +
              "  vTexCoord   = aTexCoord.xy;\n" +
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
        muSamplerHandle  = GLES20.glGetUniformLocation(mProgram, "uSampler");
        
        // Depth testing and face culling are turned off in the encoder's context so the quad is
        // never discarded.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        
		GlesUtils.checkGlError(TAG, (new Throwable()).getStackTrace()[0].getLineNumber());
		
		mmSurfaceSize = mEncoder.getSurfaceSize();
		
		Log.d(TAG, "init");
	}
	
	/**
	 * Deletes only the program; the encoder itself is handled by stop().
	 */
	public void release(){
		GLES20Ex.glDeleteProgram(this, mProgram);
		mProgram = 0;
	}
	
	@Override
	public void stop() {
		if (mEncoder != null) {        
			mEncoder.stop();
			mEncoder = null;
		}
		release();
		isPrepared = false;
	}

	public boolean isPreparedEncoder() {
		return isPrepared;
	}

	/**
	 * makeCurrent() must come before init() so the program is created in the encoder's context;
	 * the swap then submits the surface with timestamp 0 without any drawing.
	 */
	public void start() {
		saveRenderState();
		GlesUtils.checkGlError(TAG, (new Throwable()).getStackTrace()[0].getLineNumber());		     
	    if (mEncoder.firstTimeSetup()) {
	        mEncoder.makeCurrent();
	        init();
	        isPrepared = true;
	    } else {
	        mEncoder.makeCurrent();
	    }
		mEncoder.swapBuffers(0);
	    GlesUtils.checkGlError(TAG, (new Throwable()).getStackTrace()[0].getLineNumber());		
	    restoreRenderState();
	}
	

	@Override
	public void draw(RenderCopy input, long timeMs){
        int inputTexture = input.getTextureId();

		saveRenderState();		
        GlesUtils.checkGlError(TAG, (new Throwable()).getStackTrace()[0].getLineNumber());		     
        if (mEncoder.firstTimeSetup()) {
            mEncoder.makeCurrent();
            init();
	        isPrepared = true;
        } else {
            mEncoder.makeCurrent();
        }
        
        // キャンバスを初期化する
        GLES20.glViewport(0, 0, mmSurfaceSize.width, mmSurfaceSize.height);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        
        // draw
        GLES20.glUseProgram(mProgram);
        
        // 頂点データ(vertex position)とテクスチャ座標(texture coordinate)をセット
        mVtxAttrBuf.position(0);
        GLES20.glVertexAttribPointer(maPositionHandle,
        							 3,
        							 GLES20.GL_FLOAT,
        							 false,
        							 4*5,  // = XYZ(3) * sizeof(float) + ST(2) * sizeof(float) = 4*5
        							 mVtxAttrBuf);
        GLES20.glEnableVertexAttribArray(maPositionHandle);
        
        mVtxAttrBuf.position(3);
        GLES20.glVertexAttribPointer(maTexCoordHandle,
        							 2,
        							 GLES20.GL_FLOAT,
        							 false,
        							 4*5,  // = XYZ(3) * sizeof(float) + ST(2) * sizeof(float) = 4*5
        							 mVtxAttrBuf);
        GLES20.glEnableVertexAttribArray(maTexCoordHandle);

        // テクスチャユニットをセットアップして、テクスチャオブジェクトをbind
        GLES20.glUniform1i(muSamplerHandle, 1);  // texUnit 1 = テクスチャオブジェクト
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
        
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                     
        // The swap submits the frame with timeMs as its timestamp before the texture is unbound
        // and the saved context restored.
        mEncoder.swapBuffers(timeMs);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GlesUtils.checkGlError(TAG, (new Throwable()).getStackTrace()[0].getLineNumber());		
	    restoreRenderState();
	}


	/**
	 * Same steps as draw(RenderCopy, long), but with the texture id passed in directly.
	 */
	public void draw(int inputTexture, long timeMs){
		saveRenderState();		
        GlesUtils.checkGlError(TAG, (new Throwable()).getStackTrace()[0].getLineNumber());		     
        if (mEncoder.firstTimeSetup()) {
            mEncoder.makeCurrent();
            init();
	        isPrepared = true;
        } else {
            mEncoder.makeCurrent();
        }
        
        // キャンバスを初期化する
        GLES20.glViewport(0, 0, mmSurfaceSize.width, mmSurfaceSize.height);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        
        // draw
        GLES20.glUseProgram(mProgram);
        
        // 頂点データ(vertex position)とテクスチャ座標(texture coordinate)をセット
        mVtxAttrBuf.position(0);
        GLES20.glVertexAttribPointer(maPositionHandle,
        							 3,
        							 GLES20.GL_FLOAT,
        							 false,
        							 4*5,  // = XYZ(3) * sizeof(float) + ST(2) * sizeof(float) = 4*5
        							 mVtxAttrBuf);
        GLES20.glEnableVertexAttribArray(maPositionHandle);
        
        mVtxAttrBuf.position(3);
        GLES20.glVertexAttribPointer(maTexCoordHandle,
        							 2,
        							 GLES20.GL_FLOAT,
        							 false,
        							 4*5,  // = XYZ(3) * sizeof(float) + ST(2) * sizeof(float) = 4*5
        							 mVtxAttrBuf);
        GLES20.glEnableVertexAttribArray(maTexCoordHandle);

        // テクスチャユニットをセットアップして、テクスチャオブジェクトをbind
        GLES20.glUniform1i(muSamplerHandle, 1);  // texUnit 1 = テクスチャオブジェクト
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
        
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                     
        mEncoder.swapBuffers(timeMs);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GlesUtils.checkGlError(TAG, (new Throwable()).getStackTrace()[0].getLineNumber());		
	    restoreRenderState();
	}
	
    /**
     * Captures what is current on this thread so the encoder's makeCurrent() can be undone
     * afterwards; a pending EGL error is reported here.
     */
    private void saveRenderState() {
        mSavedEglDisplay      = EGL14.eglGetCurrentDisplay();
        mSavedEglDrawSurface  = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        mSavedEglReadSurface  = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        mSavedEglContext      = EGL14.eglGetCurrentContext();
        GlesUtils.checkEglError(TAG + "_saveRenderState", (new Throwable()).getStackTrace()[0].getLineNumber());
    }
    
    private void restoreRenderState() {
        // If the saved state cannot be made current again, a RuntimeException is thrown and the
        // encoder's context stays current on this thread.
        if (!EGL14.eglMakeCurrent(mSavedEglDisplay,
        						  mSavedEglDrawSurface,
        						  mSavedEglReadSurface,
        						  mSavedEglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

}
