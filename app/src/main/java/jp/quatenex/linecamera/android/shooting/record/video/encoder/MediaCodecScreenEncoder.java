/*
 * Records frames by drawing them onto a MediaCodec input surface that shares the display's EGL
 * context. VideoEncoderCore writes the file, and VideoEncoder drains it on its own thread.
 * startVideoEncoding must run first: it creates the encoder core, the encode WindowSurface and the
 * drain thread. Each processVideoEncoding call signals the drain thread, renders into the encode
 * surface, sets the frame's presentation time and swaps, then makes the display surface current
 * again.
 */
package jp.quatenex.linecamera.android.shooting.record.video.encoder;

import android.annotation.TargetApi;

import com.linecorp.b612.android.filter.oasis.filter.FilterOasisScreenDisplayFilter;

import java.io.IOException;
import java.nio.FloatBuffer;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.linecamera.android.shooting.record.model.Const;
import jp.quatenex.linecamera.android.shooting.record.model.VideoModel;
import jp.quatenex.linecamera.android.shooting.record.utils.BitrateUtil;

@TargetApi(18)
public class MediaCodecScreenEncoder implements ScreenEncoder {

	private final static LogObject LOG = new LogObject("LCVideo (MediaCodec)");

	public static int TEMP_MOVIE_FILE_FPS = Const.DEFAULT_RECODING_FPS;
	public static int TEMP_MOVIE_FILE_IFI = 7;

	private String mOutputFileName = "";
	/**
	 * Counts successful swaps for the end log; it is reset at both start and end.
	 */
	private long mEncodingCount = 0;
	
	private WindowSurface mDisplaySurface = null;
	private WindowSurface mEncodeSurface = null;
	
	private VideoEncoder mVideoEncoder = null;
	
	private int videoStrideWidth;
	private int videoStrideHeight;

	public MediaCodecScreenEncoder(VideoModel videoModel) {
		mOutputFileName = videoModel.getTempVideoClipFile().getAbsolutePath();
	}
	
	@Override
	public void startVideoEncoding(WindowSurface displaySurface, int videoStrideWidth, int videoStrideHeight) {
		LOG.debug("create encoding video file: " + mOutputFileName);
		LOG.debug("start video encoding (" + videoStrideWidth + " x " + videoStrideHeight + ")");
		
		mDisplaySurface = displaySurface;
		this.videoStrideWidth = videoStrideWidth;
		this.videoStrideHeight = videoStrideHeight;
		
		final int bitrate = BitrateUtil.getBitrate(videoStrideWidth, videoStrideHeight, TEMP_MOVIE_FILE_FPS);
		
		VideoEncoderCore encoderCore;
		try {
			encoderCore = new VideoEncoderCore(videoStrideWidth, videoStrideHeight, TEMP_MOVIE_FILE_FPS, bitrate, TEMP_MOVIE_FILE_IFI, mOutputFileName);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
		// Built on the display surface's EglCore, so the same context serves both display and
		// encoder drawing.
		mEncodeSurface = new WindowSurface(mDisplaySurface.getEglCore(), encoderCore.getInputSurface(), true);
		mVideoEncoder = new VideoEncoder(encoderCore);
		
		mEncodingCount = 0;
	}

	@Override
	public void processVideoEncoding(int videoTextureId, FilterOasisScreenDisplayFilter videoFilter, FloatBuffer videoCubeBuffer, FloatBuffer videoTextureBuffer, long videoTime) {
		try {
			// Signals the drain thread before drawing. frameAvailableSoon returns without sending
			// anything when the thread's handler is not ready.
			mVideoEncoder.frameAvailableSoon();
			mEncodeSurface.makeCurrent();
			videoFilter.draw(videoTextureId, videoCubeBuffer, videoTextureBuffer, videoStrideWidth, videoStrideHeight);
			// Scales videoTime by one million before stamping the frame, so 40 becomes 40,000,000.
			long presentationTime = videoTime * 1000 * 1000;
			mEncodeSurface.setPresentationTime(presentationTime);
	        boolean swapResult = mEncodeSurface.swapBuffers();
	        if (swapResult) {
	        	++ mEncodingCount;
	        } else {
				LOG.error("render frame to encoder surface failed " + presentationTime);
	        }
	        // The display surface is made current again on both the success path and the exception
	        // path, so later display drawing does not target the encoder surface.
	        mDisplaySurface.makeCurrent();
		} catch (final Exception e) {
			e.printStackTrace();
			mDisplaySurface.makeCurrent();
		}
	}

	@Override
	public void endVideoEncoding() {
		if (mVideoEncoder != null) {
			// The stop message is queued behind any pending drain messages. join then waits until
			// the drain thread has drained, released the core and exited, before the surface is
			// released.
			mVideoEncoder.stopRecording();
			mVideoEncoder.join();
			mVideoEncoder = null;
		}
		if (mEncodeSurface != null) {
			mEncodeSurface.release();
			mEncodeSurface = null;
		}
		
		LOG.debug("end video encoding, encoding count is " + mEncodingCount);
		mEncodingCount = 0;
	}
}
