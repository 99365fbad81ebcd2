/*
 * Copies compressed samples from one container to another with Android's MediaExtractor and
 * MediaMuxer, without re-encoding them. concat reads track 0 of each clip in list order and
 * appends its samples to one single-track MPEG-4 file, shifting timestamps so that each clip
 * follows the one before it. muxer writes track 0 of a video file and track 0 of an audio file
 * into one MPEG-4 output, and uses addAll to copy each extractor's samples in turn. Every read
 * goes through a heap buffer of BUFFER_SIZE bytes, which must hold the largest single sample.
 */
package jp.quatenex.linecamera.android.shooting.record.video;

import android.annotation.TargetApi;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaMuxer.OutputFormat;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.List;

import jp.quatenex.linecamera.android.shooting.record.model.VideoModel.Clip;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MediaMuxerHelper {
	private static final int BUFFER_SIZE = 1024 * 1024 * 2;
	/**
	 * Only the first track of each input is read; any other tracks are ignored.
	 */
	private static final int TRACK_INDEX = 0;

	public static void concat(List<Clip> videos, String outFile) throws IOException {
		MediaMuxer muxer = null;
		int videoIndex = 0;

		final ByteBuffer byteBuffer = ByteBuffer.allocate(BUFFER_SIZE);
		final BufferInfo bufferInfo = new BufferInfo();

		// caliTime is the offset added to every timestamp of the current clip, and time keeps the
		// timestamp of the last sample read.
		long caliTime = 0;
		long time = 0;
		try {
			for(Clip clip : videos) {
				MediaExtractor mediaExtractor = new MediaExtractor();
				try {
				mediaExtractor.setDataSource(clip.getVideoFile().toString());

				if (mediaExtractor.getTrackCount() == 0) {
					throw new IOException("Invalid movie file");
				}
				mediaExtractor.selectTrack(TRACK_INDEX);

				// The output's single track takes its format from the first clip, and later clips
				// write into that same track, because tracks cannot be added after start.
				if(muxer == null){
					MediaFormat mediaFormat = mediaExtractor.getTrackFormat(TRACK_INDEX);

					// Create muxer
					muxer = new MediaMuxer(outFile, OutputFormat.MUXER_OUTPUT_MPEG_4);
					videoIndex = muxer.addTrack(mediaFormat);
					muxer.start();
				}

				for (;;) {
					byteBuffer.clear();
					// A negative size means the selected track has no more samples, which ends
					// this clip.
					final int size = mediaExtractor.readSampleData(byteBuffer, 0);
					if (size < 0) {
						break;
					} else {
						bufferInfo.presentationTimeUs = mediaExtractor.getSampleTime() + caliTime;
						bufferInfo.size = size;
						bufferInfo.flags = mediaExtractor.getSampleFlags();
						time = mediaExtractor.getSampleTime();
						muxer.writeSampleData(videoIndex, byteBuffer, bufferInfo);
						mediaExtractor.advance();
					}
				}

				// The offset grows by the last sample's timestamp, not by a measured duration. If
				// clip one's final sample is at 2,966,666 µs and clip two starts at 0, clip two's
				// first sample is written at 2,966,666 µs.
				caliTime += time;
				} finally {
					mediaExtractor.release();
				}
			}
		} catch (Throwable e) {
			// Errors are only propagated once the muxer has been created
			if(muxer != null){
				muxer.stop();
				muxer.release();
				throw e;
			}
			// If the failure happened before a muxer existed, for example because the first clip
			// has no tracks, the method returns normally and nothing is written.
			return;
		}
		// An empty clip list leaves muxer null, so no output is created.
		if(muxer != null){
			muxer.stop();
			muxer.release();
		}
	}

	public static void muxer (File video, File audio, File dst) throws IOException {
		if(video == null || audio == null || dst == null){
			throw new NullPointerException();
		}
		if(!video.exists() || !audio.exists()){
			throw new InvalidParameterException("file not exists");
		}

		MediaExtractor videoExtractor = new MediaExtractor();
		videoExtractor.setDataSource(video.getAbsolutePath());

		if (videoExtractor.getTrackCount() == 0) {
			throw new InvalidParameterException("video file open failed");
		}
		videoExtractor.selectTrack(0);
		MediaFormat videoFormat = videoExtractor.getTrackFormat(0);

		MediaExtractor audioExtractor = new MediaExtractor();
		MediaMuxer mediaMuxer = null;
		try {
		audioExtractor.setDataSource(audio.getAbsolutePath());
		if (audioExtractor.getTrackCount() == 0) {
			throw new InvalidParameterException("video file open failed");
		}
		audioExtractor.selectTrack(0);
		MediaFormat audioFormat = audioExtractor.getTrackFormat(0);

		// Both tracks must be added before start, which is why both formats are read first.
		mediaMuxer = new MediaMuxer(dst.getAbsolutePath(), OutputFormat.MUXER_OUTPUT_MPEG_4);
		int videoTrackIndex = mediaMuxer.addTrack(videoFormat);
		int audioTrackIndex = mediaMuxer.addTrack(audioFormat);
		mediaMuxer.start();

		// The tracks are copied one after the other, with all video samples written before any
		// audio sample.
		addAll(mediaMuxer, videoExtractor, videoTrackIndex);
		videoExtractor.release();

		addAll(mediaMuxer, audioExtractor, audioTrackIndex);
		audioExtractor.release();

		mediaMuxer.stop();
		mediaMuxer.release();
		} finally {
			videoExtractor.release();
			audioExtractor.release();
			if (mediaMuxer != null) {
				mediaMuxer.release();
			}
		}
	}

	/**
	 * Copies every remaining sample of the extractor's selected track to trackIndex, keeping the
	 * extractor's own timestamps and flags unchanged. A fresh BufferInfo is made for each sample.
	 */
	private static void addAll(MediaMuxer mediaMuxer, MediaExtractor extractor, int trackIndex) {
		final ByteBuffer byteBuffer = ByteBuffer.allocate(BUFFER_SIZE);
		for(;;) {
			byteBuffer.clear();
			BufferInfo bufferInfo = new BufferInfo();
			final int size = extractor.readSampleData(byteBuffer, 0);
			if (size < 0) {
				break;
			} else {
				bufferInfo.presentationTimeUs = extractor.getSampleTime();
				bufferInfo.size = size;
				bufferInfo.flags = extractor.getSampleFlags();
				Log.d("event", "video.getSampleTime(): " + extractor.getSampleTime() + ", bufferInfo.flags: " + bufferInfo.flags);
				Log.d("event", "bufferInfo: " + bufferInfo.presentationTimeUs);
				mediaMuxer.writeSampleData(trackIndex, byteBuffer, bufferInfo);
				extractor.advance();
			}
		}
	}
}
