/*
 * Composes the frames of several MovieDecoder outputs into one offscreen picture on the renderer's
 * GL thread, stamps a scaled watermark on it, and sends the result at fixed timestamps to a
 * MovieEncoder, or to a PngEncoder in PNG mode. Each decoder writes into its own SurfaceTexture
 * backed by an external OES texture, and onFrameAvailable queues that texture and counts it down.
 * draw waits for the count, latches the queued frames and emits zero or more output frames up to
 * the latest decoder timestamp. Two atomic counters form the handshake: draw waits for decoded
 * frames, while decoders block in waitUntilNextFrame until draw signals them. Callers set the
 * completion and error callbacks, then call start, which starts the decoders and blocks in
 * waitForQuit.
 */
package jp.quatenex.linecamera.android.shooting.record.resampler;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.linecorp.b612.android.filter.gpuimage.util.GLES20Ex;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import jp.quatenex.common.android.image.StopWatch;
import jp.quatenex.linecamera.android.shooting.record.model.WatermarkAnimationType;
import jp.quatenex.linecamera.android.shooting.record.video.encoder.ApplyVideoWatermark;

/**
 * MovieCollager
 * 1. Render surface of collage video
 * 2. Encode rendered surface by MovieEncoder
 */
public class MovieCollager extends SurfaceRenderer 
		implements SurfaceTexture.OnFrameAvailableListener, MovieDecoder.DecodeStateListener {
	private static final String TAG = "MovieCollager";
	
	/**
	 * draw polls every AWAIT_SPIN_MS up to AWAIT_TIME_COUNT times, so about 100 ms with no new
	 * frames ends the render loop.
	 */
	private static final int AWAIT_SPIN_MS = 1; // Wait for decoder
	private static final int AWAIT_TIME_COUNT = 100; // 100 = 100ms

	private int mSurfaceWidth;
	private int mSurfaceHeight;
	private long mVideoTime;
	private final int mFps;
	/**
	 * This is true when the whole video is shorter than the watermark animation; the watermark is
	 * then drawn static on every frame instead of animated near the end.
	 */
	private final boolean isSingleWatermark; // video is shorter than the moving watermark time

	private MovieDecoder[] mDecoders;
	private MovieEncoder mEncoder;
	
	private int[] mOutputTextureIds = null;
	private float[] mOutputTextureTransformMatrix = new float[16];
	private float[] mIdentityMatrix = new float[]{
			1f, 0f, 0f, 0f,
			0f, 1f, 0f, 0f,
			0f, 0f, 1f, 0f,
			0f, 0f, 0f, 1f
	};
	private float[] mIdentityMatrix3x3 = new float[]{
			1f, 0f, 0f,
			0f, 1f, 0f,
			0f, 0f, 1f,
	};
	/**
	 * A column-major texture matrix that maps t to 1 - t and leaves s unchanged; for example, t =
	 * 0.25 becomes 0.75. The 4x4 myFlipMatrixT below does the same for 4-component coordinates.
	 */
	private float[] myFlipMatrixT3x3 = new float[]{
			1f, 0f, 0f,
			0f, -1f, 0f,
			0f, 1f, 1f,
	};
	private float[] myFlipMatrixT = new float[]{
			1f, 0f, 0f, 0f,
			0f, -1f, 0f, 0f,
			0f, 0f, 1f, 0f,
			0f, 1f, 0f, 1f
	};

	private SurfaceTexture[] mOutputSurfaceTextures = null;
	/** SurfaceTextures that received a new frame and await updateTexImage() */
	private final ArrayList<SurfaceTexture> mUpdatedSurfaceTextures = new ArrayList<SurfaceTexture>();

	/**
	 * Counts the decoder frames still awaited. It starts at the decoder count and onFrameAvailable
	 * decrements it; waitUntilDecodeFrames needs it at 0 and then sets it to 1, so each later pass
	 * waits for one more frame.
	 */
	private AtomicInteger mNotUpdatedTextureNum = new AtomicInteger(0);
	/**
	 * Starts at 1, so a decoder's first waitUntilNextFrame spins until draw has called
	 * signalForDecoders once; the decoder then sets it back to 1.
	 */
	private AtomicInteger mWaitForNextFrameNum = new AtomicInteger(1);

	private RenderCopy mRenderToFrameBuf;
	private RenderToFrameBuffer mRenderToFrameBufSrc;
	private RenderWaterMark mRenderWaterMark;
	private RendererInterface mRenderToEncoder;
	
	private long mEncodedFrameCount = 0l;
	
	private StopWatch mStopWatch = new StopWatch();
	private boolean mIsDecodingDone = false;
	private boolean mIsEncoding = true;
	private Runnable mOnComplete;
	private Runnable mOnError;

	private boolean isPngMode = false;
	private WatermarkAnimationType watermarkType = WatermarkAnimationType.NONE;
	private Rect rect = new Rect();
	private Bitmap stripeWatermark;
	private Canvas canvas;
	private float scale;
	private int margin;
	private long frameTime = 0l;
	private Bitmap mWatermarkScaledBitmap = null;
	private Paint paint = new Paint();

	public MovieCollager(SurfaceTexture surfaceTexture, int surfaceWidth, int surfaceHeight, int fps, long videoTime, 
			MovieDecoder[] decoders, MovieEncoder encoder, WatermarkAnimationType watermarkType, boolean isPngMode)
	{
		// The base renderer gets UNLIMITED_FPS; mFps only spaces the output timestamps inside
		// draw.
		super(surfaceTexture, surfaceWidth, surfaceHeight, UNLIMITED_FPS, MovieCollager.class.getSimpleName());
		Log.d(TAG, "create (" + surfaceWidth + "x" + surfaceHeight + ") " + surfaceTexture);
		mSurfaceWidth = surfaceWidth;
		mSurfaceHeight = surfaceHeight;
		mVideoTime = videoTime;
		this.mFps = fps;
		mDecoders = decoders;
		mEncoder = encoder;
		this.watermarkType = watermarkType;
		mNotUpdatedTextureNum.set(mDecoders.length);
		rect.set(0, 0, surfaceWidth, surfaceHeight);

		this.isPngMode = isPngMode;

		// Moving watermark lasts 2000ms
		isSingleWatermark = mVideoTime - WatermarkAnimationType.ANIMATION_DURATION < 0;

		// Watermark sizes are scaled by the short side divided by 720; for example, 1080x1920
		// gives a scale of 1.5 and a 30 px margin in initWatermark.
		int standard = Math.min(mSurfaceWidth, mSurfaceHeight);
		scale = standard / 720.0f;
	}

	/**
	 * Must run before the first draw, because draw uses canvas and stripeWatermark; initGl calls
	 * it first. draw later paints the stripe into mWatermarkScaledBitmap through a matrix taken
	 * from the WatermarkAnimationType.
	 */
	public void initWatermark() {
		int width = Math.round(watermarkType.getWidth() * scale);
		int height = Math.round(watermarkType.getHeight() * scale);
		margin = Math.round(20.0f * scale);

		stripeWatermark = ApplyVideoWatermark.decodeWatermarkBitmap(watermarkType);
		mWatermarkScaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(mWatermarkScaledBitmap);

		// Prepare for animation
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
	}

	@Override
	protected void initGl() {
		initWatermark();
		Log.d(TAG, "initGl start");
		if(mDecoders.length <= 0) {
			throw new RuntimeException("Decoder is not allocate");
		}
		
		mOutputTextureIds = new int[mDecoders.length];
		mOutputSurfaceTextures = new SurfaceTexture[mDecoders.length];
		
		GlesUtils.checkGlError(TAG, new Throwable().getStackTrace()[0].getLineNumber());
		for(int i = 0; i < mDecoders.length; i++) {
			// Creates one external OES texture and SurfaceTexture per decoder. The decoder renders
			// into a Surface over that texture, and this object both hears about its frames and
			// receives its state calls.
			mOutputTextureIds[i] = GlesUtils.createTextureObject(this, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
			Log.e(TAG, "create output texture [" + i + "] " + mOutputTextureIds[i]);
			mOutputSurfaceTextures[i] = new SurfaceTexture(mOutputTextureIds[i]);
			mOutputSurfaceTextures[i].setOnFrameAvailableListener(this);
			mDecoders[i].setOutputSurface(new Surface(mOutputSurfaceTextures[i]));
			mDecoders[i].setRenderer(this);
		}
		GlesUtils.checkGlError(TAG, new Throwable().getStackTrace()[0].getLineNumber());

		mRenderToFrameBuf = new RenderCopy(mSurfaceWidth, mSurfaceHeight);
		mRenderToFrameBufSrc = new RenderToFrameBuffer(mSurfaceWidth, mSurfaceHeight);

		if (isPngMode) {
			mRenderToEncoder = new PngEncoder(mSurfaceWidth, mSurfaceHeight);
		} else {
			mRenderToEncoder = new RenderToEncoder(mEncoder);
		}
		Log.d(TAG, "initGl done");
	}
	
	@Override
	protected void deinitGl() {
		Log.d(TAG, "deinitGl start");
		// GL objects can only be deleted while the context is current on this thread.
		makeCurrent();

		GlesUtils.checkGlError(TAG, new Throwable().getStackTrace()[0].getLineNumber());
		if (mRenderWaterMark != null) {
			mRenderWaterMark.release();
			mRenderWaterMark = null;
		}
		if (mRenderToEncoder != null) {
			mRenderToEncoder.stop();
			mRenderToEncoder = null;
		}
		if (mRenderToFrameBuf != null) {
			mRenderToFrameBuf.release();
			mRenderToFrameBuf = null;
		}
		if (mRenderToFrameBufSrc != null) {
			mRenderToFrameBufSrc.release();
			mRenderToFrameBufSrc = null;
		}
		
		// The textures are deleted before the SurfaceTextures over them are released. Each
		// listener is cleared first, so no late callback can queue a released SurfaceTexture.
		GLES20Ex.glDeleteTextures(this, mDecoders.length, mOutputTextureIds, 0);
		
		for(int i = 0; i < mDecoders.length; i++) {
			mOutputSurfaceTextures[i].setOnFrameAvailableListener(null);
			mOutputSurfaceTextures[i].release();
			mOutputSurfaceTextures[i] = null;
		}
		mOutputSurfaceTextures = null;
		mUpdatedSurfaceTextures.clear();
		GlesUtils.checkGlError(TAG, new Throwable().getStackTrace()[0].getLineNumber());
		Log.d(TAG, "deinitGl done");
	}

	@Override
	protected void onError() {
		mOnError.run();
	}

	public void setOnComplete(Runnable onComplete) {
		mOnComplete = onComplete;
	}

	public void setOnError(Runnable onError) {
		mOnError = onError;
	}
	
	/**
	 * Resets the frame count so output timestamps restart at 0, then blocks the caller until the
	 * render loop quits.
	 */
	public void start() {
		mStopWatch.reset();
		mEncodedFrameCount = 0l;
		for(int i = 0; i < mDecoders.length; i++) {
			mDecoders[i].start();
		}
		waitForQuit();
	}
	
	@Override
	public void stop() {
		super.stop();
	}
	
	@Override
	public void onFrameAvailable(SurfaceTexture outputSurfaceTexture) {
		// This runs on whichever thread SurfaceTexture delivers callbacks on. Adding under the
		// list's lock, which draw also holds while latching, means no texture is added
		// mid-iteration.
		synchronized (this) {
			synchronized (mUpdatedSurfaceTextures) {
				mUpdatedSurfaceTextures.add(outputSurfaceTexture);
			}
			synchronized (this) {
				mNotUpdatedTextureNum.decrementAndGet();
			}
		}
	}

	@Override
	public void setNextFrameTimeStamp(long frameTime) {
		this.frameTime = frameTime;
	}
	
	@Override
	public void waitUntilNextFrame() {
		try{
			// Spins 1 ms at a time until draw has signalled by bringing the counter to 0, then
			// atomically sets it back to 1, so each signal releases one wait.
			while(!mWaitForNextFrameNum.compareAndSet(0, 1)) {
				SystemClock.sleep(AWAIT_SPIN_MS);
			}
		} catch(Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	@Override
	public void setIsDecodingDone(boolean isDecodeDone) {
		if(isDecodeDone) {
			Log.e(TAG, "setIsDecodingDone: " + isDecodeDone);
		}
		mIsDecodingDone = isDecodeDone;
	}

	/**
	 * Method invokes in GL thread
	 */
	@Override
	protected boolean draw() {
		try{
			// Throws InterruptedException when no new frame arrives within about 100 ms; that
			// exception is the end-of-stream path handled at the bottom.
			waitUntilDecodeFrames();

			// frameTime: updated by decoders
			long lastFrameTime = frameTime;

			synchronized (mUpdatedSurfaceTextures) {
				for(SurfaceTexture outputSurfaceTexture : mUpdatedSurfaceTextures) {
					// updateTexImage latches the newest frame into this SurfaceTexture's texture.
					// The shared matrix ends up holding the transform of the last texture in the
					// list, and that matrix is used for every decoder's draw below.
					outputSurfaceTexture.updateTexImage();
					outputSurfaceTexture.getTransformMatrix(mOutputTextureTransformMatrix);
				}
				mUpdatedSurfaceTextures.clear();
			}

			// This is the microsecond timestamp of the next output frame; for example, at 30 fps
			// frame 3 falls at 100000.
			long encodingFrameTime = 1000000L * mEncodedFrameCount / mFps;
			// A decoder frame older than the next output slot is latched but not drawn, and the
			// decoders are signalled to go on.
			if(lastFrameTime < encodingFrameTime) {
				signalForDecoders();
				return true;
			} else {
				mRenderToFrameBufSrc.bind(true);
				for(int i = 0; i < mDecoders.length; i++) {
					mRenderToFrameBufSrc.draw(mOutputTextureIds[i], mOutputTextureTransformMatrix, rect);
				}
				mRenderToFrameBufSrc.unbind();
				signalForDecoders();
				// Fills every output slot up to the decoder time with the same composition. For
				// example, at 30 fps with 3 frames already encoded and lastFrameTime at 150000,
				// frames at 100000 and 133333 are emitted and the loop stops at 166666.
				while(lastFrameTime >= encodingFrameTime) {
					mRenderToFrameBuf.bind(false);
					// The PNG path draws through the t-flip matrix, while the encoder path uses
					// the identity.
					mRenderToFrameBuf.draw(mRenderToFrameBufSrc.getTextureId(), isPngMode ? myFlipMatrixT : mIdentityMatrix, rect);
					mRenderToFrameBuf.unbind();
					long timeMs = encodingFrameTime / 1000;
					// Draw watermark on composed picture
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);  // clear canvas
					if (isSingleWatermark) { // Show in one line
						canvas.drawBitmap(stripeWatermark, watermarkType.getSingleWatermarkMatrix(scale), paint);
						drawWatermark();
					} else {
						// The start of the animation window, in milliseconds like timeMs. For
						// example, a 5000 ms video with a 2000 ms animation gives 3000, so the
						// frame at 3500 ms uses animation time 500.
						long skipTime = mVideoTime - WatermarkAnimationType.ANIMATION_DURATION;
						if (skipTime <= timeMs) {
							// Show the moving watermark during the last 2000ms of the video
							canvas.drawBitmap(stripeWatermark,
									watermarkType.getMatrixAtTime(timeMs - skipTime, scale), paint);
							drawWatermark();
						}
					}
					mRenderToEncoder.draw(mRenderToFrameBuf, timeMs);
					mEncodedFrameCount++;
					encodingFrameTime = 1000000L * mEncodedFrameCount / mFps;
				}
			}
		} catch(InterruptedException e) {
			// A timeout finishes the job only after the decoders have reported done: the encoder
			// is then stopped and mOnComplete runs, once. draw returns false in either case.
			if(mIsEncoding && mIsDecodingDone) {
				mRenderToEncoder.stop();
				mIsEncoding = false;
				if(mOnComplete != null) {
					mOnComplete.run();
				}
			}
			return false;
		}
		return true;
	}

	private void drawWatermark() {
		int mWaterMarkTexId = -1;

		if (mWatermarkScaledBitmap != null) {
			// Uploads the bitmap to a new texture on every call and deletes it at the end; the
			// watermark renderer is created once, sized to the bitmap.
			mWaterMarkTexId = GlesUtils.createImageTexture(this, mWatermarkScaledBitmap);
			if(mRenderWaterMark == null) {
				mRenderWaterMark = new RenderWaterMark(
						mWatermarkScaledBitmap.getWidth(),
						mWatermarkScaledBitmap.getHeight());
			}
		}

		if (mWaterMarkTexId != -1) {
			mRenderToFrameBuf.bind(false);
			// x puts the watermark's right edge margin px from the surface's right edge. y differs
			// between the paths because the non-PNG path draws with the t-flip matrix.
			if (isPngMode) {
				mRenderWaterMark.draw(mWaterMarkTexId, mIdentityMatrix3x3,
						mSurfaceWidth - mWatermarkScaledBitmap.getWidth() - margin,
						mSurfaceHeight - mWatermarkScaledBitmap.getHeight() - margin,
						mWatermarkScaledBitmap.getWidth(),
						mWatermarkScaledBitmap.getHeight());
			} else {
				mRenderWaterMark.draw(mWaterMarkTexId, myFlipMatrixT3x3,
						mSurfaceWidth - mWatermarkScaledBitmap.getWidth() - margin, margin,
						mWatermarkScaledBitmap.getWidth(),
						mWatermarkScaledBitmap.getHeight());
			}
			mRenderToFrameBuf.unbind();
		}
		// Release texture id
		GLES20Ex.glDeleteTextures(this, 1, new int[]{mWaterMarkTexId}, 0);
	}

	private void signalForDecoders() {
		// Takes the counter from its waiting value of 1 to 0, which releases a decoder blocked in
		// waitUntilNextFrame.
		mWaitForNextFrameNum.decrementAndGet();
	}

	private void waitUntilDecodeFrames() throws InterruptedException {
		for(int i = 0; i < AWAIT_TIME_COUNT; ++i) {
			// On success the counter is set to 1, so the next pass waits for one more
			// onFrameAvailable.
			if(mNotUpdatedTextureNum.get() == 0) {
				mNotUpdatedTextureNum.incrementAndGet();
				return;
			}
			SystemClock.sleep(AWAIT_SPIN_MS);
		}
		throw new InterruptedException();
	}
}
