/*
 * Records GL frames by rendering them off-screen, reading the pixels into native memory and
 * passing each buffer to an FFMpegEncoder. startVideoEncoding builds the conversion and frame
 * buffers and starts the encoder. processVideoEncoding runs on the GL thread once per frame, and
 * endVideoEncoding tears down the GL objects and queues the encoder's finish. Pixel buffers
 * circulate through reusableMemoryBuffers: this class takes a pooled buffer or allocates a new
 * one, and the encoder thread adds it back after encoding.
 */
package jp.quatenex.linecamera.android.shooting.record.video.encoder;

import android.graphics.Rect;
import android.opengl.GLES20;

import com.linecorp.b612.android.filter.gpuimage.OpenGlUtils;
import com.linecorp.b612.android.filter.gpuimage.Rotation;
import com.linecorp.b612.android.filter.gpuimage.util.FrameBufferUtil;
import com.linecorp.b612.android.filter.gpuimage.util.RGB2YUV;
import com.linecorp.b612.android.filter.gpuimage.util.TextureRotationUtil;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisScreenDisplayFilter;
import com.linecorp.b612.android.gl.GlNativeHelper;
import com.linecorp.b612.android.utils.MemoryUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.linecamera.android.shooting.record.model.Const;
import jp.quatenex.linecamera.android.shooting.record.model.VideoModel;
import jp.quatenex.linecamera.android.shooting.record.utils.BitrateUtil;

public class FFmpegScreenEncoder implements ScreenEncoder {
	static class WriteInfo {
		FFMpegEncoder ffmpegEncoder;
	}

	private final static LogObject LOG = new LogObject("LCVideo (FFMpeg)");

	public static final float CUBE[] = OpenGlUtils.CUBE8;

	private FloatBuffer mGLCubeBuffer;
	private FloatBuffer mGLTextureBuffer;
	private FloatBuffer mGLTextureFlipBuffer;


	/**
	 * Shared with the encoder thread, which adds buffers back. Both sides lock on this queue
	 * around adds and bulk frees.
	 */
	private final BlockingQueue<Long> reusableMemoryBuffers = new LinkedBlockingQueue<>();

	/**
	 * Set by startVideoEncoding; processVideoEncoding and endVideoEncoding do nothing while it is
	 * null.
	 */
	private WriteInfo writeInfo = null;

	private FrameBufferUtil frameBufferUtil = new FrameBufferUtil();

	private File tempVideo;

	public FFmpegScreenEncoder(VideoModel videoModel) {
		this.tempVideo = videoModel.getTempVideoClipFile();
	}

	private long lastPts = 0;
	private int fps = 0;

	private RGB2YUV rgb2yuv = new RGB2YUV();

	private GlNativeHelper glNativeHelper = new GlNativeHelper();
	
	@Override
	public void startVideoEncoding(final WindowSurface displaySurface, final int videoStrideWidth, final int videoStrideHeight) {
		LOG.debug("start video encoding (" + videoStrideWidth + " x " + videoStrideHeight + ")");
		rgb2yuv.init();
		// This frame buffer is sized to the video stride. Its bitmap width and height then size
		// the capture frame buffer and every pixel read-back.
		rgb2yuv.createFrameBuffer(videoStrideWidth, videoStrideHeight);
		final int bitrate = BitrateUtil.getBitrate(videoStrideWidth, videoStrideHeight, Const.DEFAULT_RECODING_FPS);


		FFMpegEncoder ffMpegEncoder = new FFMpegEncoder(tempVideo);
		ffMpegEncoder.startEncoding(videoStrideWidth, videoStrideHeight, bitrate);
		writeInfo = new WriteInfo();
		writeInfo.ffmpegEncoder = ffMpegEncoder;
		// Starting at -1 means the first frame, whose pts is at least 0, always passes the change
		// check.
		lastPts = -1;
		fps = Const.DEFAULT_RECODING_FPS;


		frameBufferUtil.createFrameBuffer(rgb2yuv.getBitmapWidth(), rgb2yuv.getBitmapHeight(), 0, true);
		// Direct, native-order buffers at 4 bytes per float, so GL can read the vertex and texture
		// coordinates.
		mGLCubeBuffer = ByteBuffer.allocateDirect(CUBE.length * 4)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		mGLCubeBuffer.put(CUBE).position(0);

		mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();

		mGLTextureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);

		float[] flipTexture = TextureRotationUtil.getRotation(Rotation.NORMAL, false,
				true);
		mGLTextureFlipBuffer = ByteBuffer.allocateDirect(flipTexture.length * 4)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		mGLTextureFlipBuffer.put(flipTexture).position(0);

	}

	@Override
	public void processVideoEncoding(int videoTextureId, FilterOasisScreenDisplayFilter videoFilter, FloatBuffer videoCubeBuffer, FloatBuffer videoTextureBuffer, long videoTime) {
		
		if(writeInfo != null){
			// Computes a frame index from elapsed time, clamped at 0. If fps were 30, a videoTime
			// of 1000 gives pts 30, and 1020 also gives 30 (30600 / 1000), so the second call is
			// skipped. Only the first call for each index is encoded.
			long pts = (Math.max(0, videoTime)  * fps) / 1000L;

			if(lastPts != pts) {
				lastPts = pts;

				// The texture first goes through rgb2yuv. videoFilter then draws rgb2yuv's output
				// texture into the bound frame buffer, which glReadPixels reads afterwards.
				rgb2yuv.draw(videoTextureId);

				frameBufferUtil.bindFrameBuffer();

				videoFilter.setScreenDisplayRect(new Rect(0, 0, rgb2yuv.getBitmapWidth(), rgb2yuv.getBitmapHeight()));
				videoFilter.draw(rgb2yuv.getTextureId(),
						mGLCubeBuffer,
						mGLTextureBuffer);

				int pixelCount = rgb2yuv.getBitmapWidth() * rgb2yuv.getBitmapHeight();
				long buf = 0;
				// A pooled buffer is reused when one is present. Otherwise, or if the address is
				// 0, a new buffer of width × height × 4 bytes is allocated, 4 bytes per RGBA
				// pixel. For 720 × 1280 that is 3,686,400 bytes.
				if (reusableMemoryBuffers.size() > 0) {
					buf = reusableMemoryBuffers.poll();
				}
				if (0 == buf) {
					buf = MemoryUtil.alloc(pixelCount * 4);
				}
				glNativeHelper.glReadPixels(0, 0, rgb2yuv.getBitmapWidth(), rgb2yuv.getBitmapHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
				
				frameBufferUtil.unbindFrameBuffer();

				// Ownership of buf passes to the encoder, which either returns it to the pool or
				// frees it.
				writeInfo.ffmpegEncoder.onFrame(buf, reusableMemoryBuffers, (int) pts);
			}

		}
		
	}
	@Override
	public void endVideoEncoding() {
		if(writeInfo != null){
			rgb2yuv.destroy();

			frameBufferUtil.destroyFramebuffer();

			// The finish task runs after the frames already queued, so it frees any buffers those
			// frames return later. The loop here frees the buffers pooled at this moment.
			writeInfo.ffmpegEncoder.onEndEncoding(reusableMemoryBuffers);
			synchronized (reusableMemoryBuffers) {
				for (long addr: reusableMemoryBuffers) {
					MemoryUtil.free(addr);
				}
				reusableMemoryBuffers.clear();
			}

			LOG.debug("end video encoding");
		}
		
	}
}
