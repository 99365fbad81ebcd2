/*
 * Runs a Looper thread that drains a VideoEncoderCore in response to messages. The constructor
 * starts the thread and blocks until run() has created the handler, so stopRecording and
 * frameAvailableSoon can post right away. Messages are handled in order on that thread: each frame
 * notice drains pending output, while stop drains to the end, releases the core and quits the
 * looper. After that, run() clears the state and join() returns.
 */
package jp.quatenex.linecamera.android.shooting.record.video.encoder;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

@TargetApi(18)
public class VideoEncoder implements Runnable {

    private static final boolean VERBOSE = false;
    private static final String TAG = "VideoEncoder";

    private static final int MSG_STOP_RECORDING = 1;
    private static final int MSG_FRAME_AVAILABLE= 2;

    private final Object mReadyFence = new Object();      // 用于同步Enc线程和Ui线程的对象
    private boolean mReady;        // Enc线程是否已创建Hander
    private boolean mRunning;      // Enc线程是否还在运行
    /**
     * Volatile because the encoder thread writes it and the posting threads read it.
     */
    private volatile EncoderHandler mHandler;
	private Thread thread;
	private VideoEncoderCore mVideoEncoder;

	// 异步编码线程，执行录制
    public VideoEncoder(VideoEncoderCore videoEncoder) {
    	mVideoEncoder = videoEncoder;
    	
        synchronized (mReadyFence) {
            if (mRunning) {
                Log.w(TAG, "Encoder thread already running");
            } else {
                mRunning = true;
                // 创建Encoder线程
                thread = new Thread(this, "TextureMovieEncoder");
                thread.start();
                // Loops because wait() can return early; an interrupt is ignored and the wait
                // resumes.
                while (!mReady) {
                	// 等待Encoder线程创建Handler
                    try {
                        mReadyFence.wait();
                    } catch (InterruptedException e) {
                    	// ignore
                    }
                }
            }
        }
    }

	public void stopRecording() {
        // Not guarded by mReady, so it needs the handler that exists from construction until the
        // thread exits.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_RECORDING));
    }

    public boolean isRecording() {
        synchronized (mReadyFence) {
            return mRunning;
        }
    }

	public void frameAvailableSoon() {
        synchronized (mReadyFence) {
            if (!mReady) {
                return;
            }
        }
        // 当新的帧到来时通知Encoder线程将encoder的输出写入文件
        mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAME_AVAILABLE));
    }

    @Override
    public void run() {
        // The Looper must be prepared before the Handler is created on this thread.
        Looper.prepare();
        synchronized (mReadyFence) {
            mHandler = new EncoderHandler(this);
            mReady = true;
            mReadyFence.notify();
        }
        // Blocks until the stop message quits the looper.
        Looper.loop();

        // Cleared so frameAvailableSoon stops posting once the loop has ended.
        synchronized (mReadyFence) {
            mRunning = false;
            mReady = false;
            mHandler = null;
        }
    }

	private static class EncoderHandler extends Handler {
        private WeakReference<VideoEncoder> mWeakEncoder;

        public EncoderHandler(VideoEncoder encoder) {
            mWeakEncoder = new WeakReference<VideoEncoder>(encoder);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;
            Object obj = inputMessage.obj;

            // The handler holds the encoder weakly; if the encoder has been collected, the message
            // is dropped with a warning.
            VideoEncoder encoder = mWeakEncoder.get();
            if (encoder == null) {
                Log.w(TAG, "EncoderHandler.handleMessage: encoder is null");
                return;
            }

            switch (what) {
            case MSG_STOP_RECORDING:
                encoder.handleStopRecording();
                // Quits only after the final drain and release, so Looper.loop() returns and run()
                // can finish.
                Looper.myLooper().quit();
                break;
            case MSG_FRAME_AVAILABLE:
                encoder.handleFrameAvailable();
                break;
            default:
                throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }

    private void handleFrameAvailable() {
        mVideoEncoder.drainEncoder(false);
    }

    private void handleStopRecording() {
    	// true marks the final drain; a frame notice drains with false instead.
    	mVideoEncoder.drainEncoder(true);
        mVideoEncoder.release();
    }
	/**
	 * Waits for the encoder thread to end, reading the thread reference under the fence.
	 */
	public void join() {
		Thread waitThread;
		synchronized (mReadyFence) {
			waitThread = thread;
		}
		if(waitThread != null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
