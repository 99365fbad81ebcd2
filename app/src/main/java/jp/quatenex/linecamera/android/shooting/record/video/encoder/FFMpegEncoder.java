/*
 * Encodes raw frames into a video file through FFmpegHandler, using one background worker thread
 * fed by a first-in-first-out task queue. startEncoding queues the codec and muxer setup, then
 * starts the worker. onFrame queues one encode-and-mux task per native pixel buffer, and
 * onEndEncoding queues a flush-and-close task that sets isClosed. Every task runs on the worker in
 * queue order, so the native handles in encodingInfo are only touched there, and frames queued
 * before the end task are encoded before the flush. After encoding, each buffer goes back to the
 * caller's pool; once the encoder is closed, buffers are freed instead.
 */
package jp.quatenex.linecamera.android.shooting.record.video.encoder;

import com.linecorp.b612.android.ffmpeg.FFmpegHandler;
import com.linecorp.b612.android.utils.MemoryUtil;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.quatenex.linecamera.android.shooting.record.model.Const;

import rx.functions.Action1;

public class FFMpegEncoder {

	private File videoTemp;
	
	/**
	 * Holds the native handles as longs, plus the frame size. initEncoder fills them, and only
	 * tasks run by the worker read them.
	 */
	static class EncodingInfo {
		public FFmpegHandler ffmpegHandler;
		public long codec;
		public long muxer;
		public long pkt;
		public int videoStrideWidth;
		public int videoStrideHeight;
	}
	
	public FFMpegEncoder(File videoTemp) {
		this.videoTemp = videoTemp;
	}
	
	private final EncodingInfo encodingInfo = new EncodingInfo();
	private final LinkedBlockingQueue<Action1<Integer>> encoderThreadTasks = new LinkedBlockingQueue<>();
	/**
	 * Volatile because the end task sets it on the worker while onFrame reads it on the caller's
	 * thread. Once it is true, the worker leaves its main loop and frame tasks free their buffers
	 * instead of encoding them.
	 */
	private volatile boolean isClosed = false;

	public void startEncoding(final int videoStrideWidth, final int videoStrideHeight, final int bitrate) {
		// This task is queued before the worker starts, so setup is the first task the worker runs
		// and comes before every frame.
		encoderThreadTasks.add(new Action1<Integer>() {
			@Override
			public void call(Integer threadId) {
				initEncoder(videoStrideWidth, videoStrideHeight, bitrate);
			}
		});
		// Reset before the worker starts, because a true value would make the worker's loop exit
		// at once.
		isClosed = false;
		startWorker(encoderThreadTasks, "encoderThread" , 0);
	}
	
	private void startWorker(final LinkedBlockingQueue<Action1<Integer>> tasks, String name, final Integer threadId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Thread currentThread = Thread.currentThread();
				while (!currentThread.isInterrupted() && !isClosed) {
					try {
						// A null result means the one-minute wait timed out; the loop then checks
						// the interrupt and isClosed flags again.
						Action1<Integer> runnable = tasks.poll(1, TimeUnit.MINUTES);
						if (runnable != null) {
							runnable.call(threadId);
						}
					} catch (InterruptedException e) {
						break;
					}
				}
				// Frame tasks queued before the end task finished still own their buffers.
				Action1<Integer> pending;
				while (isClosed && (pending = tasks.poll()) != null) {
					pending.call(threadId);
				}
			}
		}, name).start();
	}

	private void initEncoder(int videoStrideWidth, int videoStrideHeight, int bitrate) {
		int fps = Const.DEFAULT_RECODING_FPS;
		encodingInfo.ffmpegHandler = new FFmpegHandler();
		encodingInfo.codec = encodingInfo.ffmpegHandler.initEncoder(videoStrideWidth, videoStrideHeight, bitrate, fps);
		encodingInfo.muxer = encodingInfo.ffmpegHandler.allocMuxer(videoTemp.getAbsolutePath(), encodingInfo.codec, fps);
		encodingInfo.pkt = encodingInfo.ffmpegHandler.allocPkt();
		encodingInfo.videoStrideWidth = videoStrideWidth;
		encodingInfo.videoStrideHeight = videoStrideHeight;
	}
	
	public void onFrame(final long buf, final BlockingQueue<Long> reusableMemoryBuffers, final int pts) {

		// 프레임
		if (isClosed) {
			MemoryUtil.free(buf);
		} else {
			final Action1<Integer> task = new Action1<Integer>() {
				@Override
				public void call(Integer threadId) {
					if (isClosed) {
						MemoryUtil.free(buf);
					} else {
						long frame = encodingInfo.ffmpegHandler.allocFrameWithBuffer(encodingInfo.videoStrideWidth, encodingInfo.videoStrideHeight, 0, pts, buf);
						
						// A zero result means no packet came out for this frame, so nothing is
						// written to the muxer for it.
						long drawPkt = encodingInfo.ffmpegHandler.writeCodec(encodingInfo.codec, frame, encodingInfo.pkt);
						if (0 != drawPkt) {
							encodingInfo.ffmpegHandler.writeFrameIntoMuxer(encodingInfo.muxer, encodingInfo.pkt);
						}
						// The buffer goes back to the pool only after writeCodec has read it. The
						// frame wrapper is freed next without freeing the buffer.
						synchronized (reusableMemoryBuffers) {
							reusableMemoryBuffers.add(buf);
						}

						encodingInfo.ffmpegHandler.freeFrameWithoutBuffer(frame);
					}
				}
			};
			encoderThreadTasks.add(task);
			// The worker may already have drained the queue and exited.
			if (isClosed && encoderThreadTasks.remove(task)) {
				MemoryUtil.free(buf);
			}
		}
	}

	public void onEndEncoding(final BlockingQueue<Long> reusableMemoryBuffers) {
		// 녹화종료
		encoderThreadTasks.add(new Action1<Integer>() {
			@Override
			public void call(Integer threadId) {
				// With a frame of 0, writeCodec is called repeatedly and each nonzero result is
				// written to the muxer, until it returns 0.
				long drawPkt = encodingInfo.ffmpegHandler.writeCodec(encodingInfo.codec, 0, encodingInfo.pkt);
				// finish
				while (0 != drawPkt) {
					encodingInfo.ffmpegHandler.writeFrameIntoMuxer(encodingInfo.muxer, encodingInfo.pkt);
					drawPkt = encodingInfo.ffmpegHandler.writeCodec(encodingInfo.codec, 0, encodingInfo.pkt);
				}

				// The packet, muxer and codec are released only after the last packet has been
				// written.
				encodingInfo.ffmpegHandler.freePkt(encodingInfo.pkt);
				encodingInfo.ffmpegHandler.closeAndFreeMuxer(encodingInfo.muxer);
				encodingInfo.ffmpegHandler.closeCodec(encodingInfo.codec);
				
				synchronized (reusableMemoryBuffers) {
					for (long addr : reusableMemoryBuffers) {
						MemoryUtil.free(addr);
					}
					reusableMemoryBuffers.clear();
				}

				// Set last, so the worker leaves its loop only after the flush. Tasks still queued
				// at that point take the isClosed branch and free their buffers.
				isClosed = true;
			}
		});
	}
}
