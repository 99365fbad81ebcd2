/*
 * Turns one recorded VideoModel into a finished file on a background executor through a single
 * shared controller. Each addTask cancels the previous task and then runs a MuxerTask. When there
 * are several clips, the task first joins their video and their raw audio, then encodes the audio
 * to AAC, adds a watermark to the video, and uses ffmpeg to mux the watermarked video with the AAC
 * into the save file. Progress, completion and errors are posted to the main thread through the
 * current OnMuxCompletedListener. mergeLatch lets other threads wait in waitForMerge until the
 * clip-joining step has ended, failed or been cancelled.
 */
package jp.quatenex.linecamera.android.shooting.record.video;

import com.linecorp.b612.android.ffmpeg.FFmpegHandler;
import com.linecorp.b612.android.filter.oasis.utils.Size;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.linecamera.android.common.util.ELog;
import jp.quatenex.linecamera.android.common.util.MainHandler;
import jp.quatenex.linecamera.android.shooting.helper.CancelableRunnable;
import jp.quatenex.linecamera.android.shooting.record.audio.AacEncoder;
import jp.quatenex.linecamera.android.shooting.record.model.Const;
import jp.quatenex.linecamera.android.shooting.record.model.VideoModel;
import jp.quatenex.linecamera.android.shooting.record.model.VideoModel.Clip;
import jp.quatenex.linecamera.android.shooting.record.model.WatermarkAnimationType;
import jp.quatenex.linecamera.android.shooting.record.utils.VideoFileUtil;
import jp.quatenex.linecamera.android.shooting.record.video.encoder.ApplyVideoWatermark;

import rx.functions.Action1;

public class MuxerCtrl {
	private static final LogObject LOG = new LogObject("LCVideo (Muxer)");
	private static MuxerCtrl INSTANCE;
	
	/**
	 * All three callbacks are delivered on the main thread through MainHandler.
	 */
	public interface OnMuxCompletedListener {
		OnMuxCompletedListener NULL = new OnMuxCompletedListener() {
			@Override
			public void onCompleted() {

			}

			@Override
			public void onError() {
			}

			@Override
			public void onUpdate(int progress, int nextProgress) {
			}
		};
		
		void onCompleted();
		void onError();

		void onUpdate(int progress, int nextProgress);
	}

	private final HandyProfiler handyProfiler = new HandyProfiler(LOG);
	/**
	 * This stays CancelableRunnable.NULL until the first addTask, so before that isCompleted and
	 * isSuccess both return false.
	 */
	private CancelableRunnable lastLoading = CancelableRunnable.NULL;
	private OnMuxCompletedListener muxCompletedListener = OnMuxCompletedListener.NULL;

	/**
	 * The latch starts at count zero, so waitForMerge returns at once until a merging task
	 * replaces it.
	 */
	private CountDownLatch mergeLatch = new CountDownLatch(0);

	private MuxerCtrl() {
	}

	public static MuxerCtrl getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new MuxerCtrl();
		}
		return INSTANCE;
	}

	/**
	 * Add Muxer task to record Thread
	 */
	public void addTask(VideoModel videoModel) {
		// The old task is cancelled first, and its cancel counts down its own merge latch. This
		// frees any waiter before the new task's constructor may swap in a new mergeLatch.
		lastLoading.cancel();
		lastLoading = new MuxerTask(videoModel);
		ThreadingPolicy.VIDEO_ENCORDING_EXECUTOR.execute(lastLoading);
	}

	public void cancel() {
		lastLoading.cancel();
	}

	public void clearTempFiles(final long deleteTime) {
		ThreadingPolicy.VIDEO_ENCORDING_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				VideoFileUtil.clearTempFiles(deleteTime);
			}
		});
	}
	
	public boolean isCompleted() {
		return !(lastLoading instanceof MuxerTask) ? false
				: ((MuxerTask) lastLoading).isCompleted;
	}

	/**
	 * 성공 여부
	 */
	public boolean isSuccess() {
		// This is also true for a task that is still running and has not failed yet, so callers
		// should check it together with isCompleted.
		return lastLoading instanceof MuxerTask ? !((MuxerTask) lastLoading).hasError
				: false;
	}

	public void setMuxCompletedListener(OnMuxCompletedListener muxCompletedListener) {
		// A null listener is replaced by the NULL object, so posted callbacks never need a null
		// check.
		if(muxCompletedListener == null){
			this.muxCompletedListener = OnMuxCompletedListener.NULL;
			return;
		}
		this.muxCompletedListener = muxCompletedListener;
	}

	private class MuxerTask extends CancelableRunnable {
		private final Size videoSize;
		private final File saveFile;
		private final File watermarkVideoFile;
		private final File mergeVideoFile;
		private final File tempAudioAACFile;

		private final File tempVideoFile;
		private final File tempAudioFile;

		private final List<Clip> videoClips;

		private final long duration;

		private final boolean shouldMerge;
		private boolean hasError;
		private boolean isCompleted;
		private final boolean hasAudio;
		/**
		 * Each task keeps its own latch, so its countDown calls never release a newer task's
		 * latch, even after the shared mergeLatch field has been replaced.
		 */
		private CountDownLatch taskMergeLatch = new CountDownLatch(0);

		public MuxerTask(VideoModel videoModel) {
			this.saveFile = videoModel.getSaveFile();
			this.watermarkVideoFile = videoModel.getWatermarkVideoFile();
			this.mergeVideoFile = videoModel.getMergeListFile();
			this.tempAudioAACFile = videoModel.getTempAudioAACFile();
			this.duration = videoModel.getDuration();
			this.videoSize = new Size(videoModel.getVideoSize());

			this.tempVideoFile = videoModel.getPreviewVideo();
			this.tempAudioFile = videoModel.getPreviewAudio();

			this.shouldMerge = videoModel.shouldMergeVideo();
			this.hasAudio = !videoModel.isDisableAudio();
			// Only merging tasks publish a new latch. A task that does not merge leaves the field
			// as it was.
			if (shouldMerge) {
				mergeLatch = new CountDownLatch(1);
				taskMergeLatch = mergeLatch;
				this.videoClips = videoModel.getClipList();
			} else {
				this.videoClips = null;
			}
		}

		@Override
		public void run() {
			LOG.debug("muxer thread start");
			if (cancelled()) {
				LOG.debug("muxer canceled (encode aac)");
				return;
			}
			if (shouldMerge) {
				try {
					handyProfiler.tick();
					concatVideo(this);
					handyProfiler.tockWithDebug("concat video with ffmpeg");
					if (hasAudio) {
						handyProfiler.tick();
						concatAudio(this);
						handyProfiler.tockWithDebug("concat audio");
					}
				} catch (IOException e) {
					e.printStackTrace();
					onError();
					return;
				}
			}
			// This releases waitForMerge callers once the clips are joined. If the task has
			// nothing to merge, its latch is already at zero and this call does nothing.
			taskMergeLatch.countDown();
			// Progress goes to the listener as pairs of the current value and the next one: 0–10,
			// 11–84, 85–99, then 100–101.
			updateProgress(0, 10);
			if (hasAudio) {
				try {
					handyProfiler.tick();
					encodeAAC(this);
					handyProfiler.tockWithDebug("audio encode");
				} catch (IOException e) {
					// An AAC encode failure ends the task with an error.
					e.printStackTrace();
					onError();
					return;
				}
			}
			if (cancelled()) {
				LOG.debug("muxer canceled (watermark)");
				return;
			}
			updateProgress(11, 84);
			// apply reports its result through the callback, so this latch makes the task thread
			// block until the callback runs or apply throws.
			final CountDownLatch watermarkLatch = new CountDownLatch(1);
			handyProfiler.tick();
			LOG.debug("create watermark video file: " + watermarkVideoFile);
			try {
				ApplyVideoWatermark.apply(watermarkVideoFile.getAbsolutePath(),
						tempVideoFile.getAbsolutePath(), videoSize, WatermarkAnimationType.TYPE1, duration,
						VideoCtrl.isFFMpegRecord(), Const.DEFAULT_RECODING_FPS,
						new Action1<String>() {
							@Override
							public void call(String s) {
								ELog.d("watermark end : " + s);
								handyProfiler.tockWithDebug("apply video watermark");
								// A null result from the watermark step counts as a failure.
								watermarkDone = s != null;
								watermarkLatch.countDown();
							}
						});
			} catch (IllegalStateException e) {
				watermarkDone = false;
				watermarkLatch.countDown();
			}
			
			try {
				watermarkLatch.await();
				
				// Even a non-null result counts as a failure when the watermark output file is
				// missing.
				if(!watermarkVideoFile.exists()){
					watermarkDone = false;
				}
				if (!watermarkDone) {
					onError();
					return;
				}
				
			} catch (InterruptedException e) {
				e.printStackTrace();
				// If the thread is interrupted, the task returns without onError or onCompleted,
				// so the listener hears nothing.
				return;
			}
			updateProgress(85, 99);

			if (cancelled()) {
				LOG.debug("muxer canceled (muxer)");
				return;
			}
			// Without audio the ffmpeg mux step is skipped, and the watermarked video is the last
			// file this task writes.
			if (hasAudio) {
				try {
					handyProfiler.tick();
					muxer(this);
					handyProfiler.tockWithDebug("mux video audio");
				} catch (IOException e) {
					e.printStackTrace();
					onError();
					return;
				}
			}
			if (cancelled()) {
				LOG.debug("muxer canceled (finish)");
				return;
			}
			LOG.debug("muxer thread finish");
			updateProgress(100, 101);
			isCompleted = true;

			MainHandler.handler.post(new Runnable() {
				@Override
				public void run() {
					muxCompletedListener.onCompleted();
				}
			});
		}

		/**
		 * This flag is set in the watermark callback or in its exception path, and read only after
		 * watermarkLatch.await.
		 */
		private volatile boolean watermarkDone;

		public void updateProgress(final int progress, final int nextProgress) {
			MainHandler.handler.post(new Runnable() {
				@Override
				public void run() {
					muxCompletedListener.onUpdate(progress, nextProgress);
				}
			});
		}

		@Override
		public void cancel() {
			LOG.debug("muxer thread cancel request");
			super.cancel();
			// Cancelling also frees anyone blocked in waitForMerge on this task.
			taskMergeLatch.countDown();
		}

		private void onError() {
			hasError = true;
			cancel();
			taskMergeLatch.countDown();
			MainHandler.handler.post(new Runnable() {
				@Override
				public void run() {
					muxCompletedListener.onError();
					// After an error the listener is reset, so any later updates go nowhere until
					// setMuxCompletedListener is called again.
					muxCompletedListener = OnMuxCompletedListener.NULL;
				}
			});
		}
	}

	private void encodeAAC(MuxerTask task) throws IOException {
		FileInputStream fis = new FileInputStream(task.tempAudioFile);
		try {
			// The buffer size comes from available(), and the file is read with a single call. An
			// empty file gives n equal to 0, so the encoder is still called, with zero length.
			byte[] tempBuffer = new byte[fis.available()];

			int n = fis.read(tempBuffer);
			if (n >= 0) {
				AacEncoder encoder = new AacEncoder();
				LOG.debug("create audio aac file: " + task.tempAudioAACFile);
				FileOutputStream fos = new FileOutputStream(task.tempAudioAACFile);
				try {
					encoder.init(fos);
					encoder.offerEncoder(tempBuffer, 0, tempBuffer.length, task.duration);
				} finally {
					encoder.close();
					fos.close();
				}
			}
		} finally {
			fis.close();
		}
	}

	private void concatVideo(MuxerTask task) throws IOException {
		String outputPath = task.tempVideoFile.getAbsolutePath();
		// In the ffmpeg path the clips are listed in a text file, one "file '<path>'" line each,
		// in clip order. The concat demuxer then joins them with stream copy, and -y overwrites
		// outputPath.
		if(VideoCtrl.isFFMpegRecord()) {
			File inputListTextFile = task.mergeVideoFile;
			FileWriter fstream = new FileWriter(inputListTextFile);
			BufferedWriter out = new BufferedWriter(fstream);
			for (Clip clip : task.videoClips) {
				String line = "file '" + clip.getVideoFile().toString() + "'";
				ELog.d("file write: " + line);
				out.write(line);
				out.newLine();
			}
			// The list file is closed here, before ffmpeg reads it.
			out.close();
			fstream.close();

			String[] ffmpegCommand = { "ffmpeg", "-f", "concat", "-i", inputListTextFile.getAbsolutePath(), "-c", "copy",
					outputPath, "-y" };

			FFmpegHandler fFmpegHandler = new FFmpegHandler();
			fFmpegHandler.ffmpegMain(ffmpegCommand);
		} else {
			MediaMuxerHelper.concat(task.videoClips, outputPath);
		}
	}

	private void concatAudio(MuxerTask task) throws IOException {
		FileOutputStream fileOutputStream = new FileOutputStream(task.tempAudioFile);
		for (Clip clip : task.videoClips) {
			FileInputStream fis = new FileInputStream(clip.getAudioFile());
			// The byte count scales with clip duration and is rounded with the remainder by 4. For
			// example, 1000 ms gives 88200 bytes, and since 88200 % 4 is 0 the buffer stays 88200.
			// A 10 ms clip gives 882, and 882 % 4 is 2, so the buffer is 884 bytes.
			int assumeSize = (int) (88200.0f * (clip.getDuration() / 1000.0f));
			byte[] tempBuffer = new byte[assumeSize + assumeSize % 4];

			fis.read(tempBuffer);
			fileOutputStream.write(tempBuffer);
			fis.close();
		}
		fileOutputStream.close();
	}

	private void muxer(MuxerTask task) throws IOException {
		LOG.debug("create muxed temp file: " + task.saveFile);
		// The empty first string takes the program-name slot that "ffmpeg" fills in concatVideo.
		// -map 0:0 and -map 1:0 pick the first stream of the video and audio inputs, -c copy
		// avoids re-encoding, and aac_adtstoasc converts the ADTS audio stream for the MP4
		// container.
		ArrayList<String> ffmpegCommand = new ArrayList<String>(Arrays.asList("", "-f", "mp4", "-i",
				task.watermarkVideoFile.getAbsolutePath(), "-f", "aac", "-i", task.tempAudioAACFile.getAbsolutePath(),
				"-c", "copy", "-map", "0:0", "-map", "1:0", "-bsf:a", "aac_adtstoasc", "-y", "-f", "mp4",
				task.saveFile.getAbsolutePath()));

		FFmpegHandler ffmpegHandler = new FFmpegHandler();
		ffmpegHandler.ffmpegMain(ffmpegCommand.toArray(new String[ffmpegCommand.size()]));
	}

	/**
	 * This blocks until the latest merging task has finished joining its clips, or has failed or
	 * been cancelled.
	 */
	public void waitForMerge() throws InterruptedException {
		mergeLatch.await();
	}

}
