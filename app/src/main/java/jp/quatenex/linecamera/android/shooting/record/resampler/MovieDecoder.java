/*
 * Runs on its own thread. It selects the first track whose mime type matches, configures the named
 * codec to render onto outputSurface, then alternates between feeding samples and draining decoded
 * frames, with one renderer handshake per frame. setOutputSurface and setRenderer must come before
 * start. Failures go to onErrorHandler, and the finally block releases both the codec and the
 * extractor, so the decoder owns the extractor once it runs.
 */
package jp.quatenex.linecamera.android.shooting.record.resampler;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Decodes the first track of the given mime type onto an output Surface on a thread of its own.
 * Each frame waits for the renderer: its time goes to setNextFrameTimeStamp before it is released
 * to the surface, and the next one is decoded only after waitUntilNextFrame returns.
 */
@TargetApi(18)
public class MovieDecoder implements Runnable {
    private static final String TAG = "MovieDecoder";
    private static final int TIMEOUT_USEC = 10000;

    public interface DecodeStateListener {
        /** Time in µs of the frame about to reach the surface. */
        void setNextFrameTimeStamp(long frameTime);

        /** Blocks until the renderer has taken the frame. */
        void waitUntilNextFrame();

        void setIsDecodingDone(boolean isDecodeDone);
    }

    public interface OnErrorHandler {
        void onError();
    }

    private final MediaExtractor extractor;
    private final String mimeType;
    private final String codecName;
    private final OnErrorHandler onErrorHandler;
    private Surface outputSurface;
    private DecodeStateListener renderer;
    /**
     * Written by forceStop on another thread and read at each pass of the decode loop.
     */
    private volatile boolean stopped;
    private Thread thread;

    public MovieDecoder(MediaExtractor extractor, String mimeType, String codecName, OnErrorHandler onErrorHandler) {
        this.extractor = extractor;
        this.mimeType = mimeType;
        this.codecName = codecName;
        this.onErrorHandler = onErrorHandler;
    }

    public void setOutputSurface(Surface outputSurface) {
        this.outputSurface = outputSurface;
    }

    public void setRenderer(DecodeStateListener renderer) {
        this.renderer = renderer;
    }

    public void start() {
        thread = new Thread(this, TAG);
        thread.start();
    }

    /** Ends decoding after the current frame. */
    public void forceStop() {
        stopped = true;
    }

    @Override
    public void run() {
        MediaCodec codec = null;
        try {
            int track = -1;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                if (mimeType.equals(extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME))) {
                    track = i;
                    break;
                }
            }
            // A file without a matching track ends up in the catch block and reaches
            // onErrorHandler.
            if (track < 0) {
                throw new IllegalStateException("no " + mimeType + " track");
            }
            extractor.selectTrack(track);
            codec = MediaCodec.createByCodecName(codecName);
            // Passing the surface makes releaseOutputBuffer draw frames onto it rather than hand
            // back bytes.
            codec.configure(extractor.getTrackFormat(track), outputSurface, null, 0);
            codec.start();

            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (!stopped) {
                // After end of stream is queued, no more input is fed, but output keeps being
                // drained until the end flag comes out.
                if (!inputDone) {
                    int inputIndex = codec.dequeueInputBuffer(TIMEOUT_USEC);
                    if (inputIndex >= 0) {
                        int size = extractor.readSampleData(inputBuffers[inputIndex], 0);
                        // A negative size means the extractor has no samples left. An empty buffer
                        // flagged END_OF_STREAM is queued so the codec flushes its remaining
                        // frames.
                        if (size < 0) {
                            codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(inputIndex, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                // A negative index, meaning nothing is ready yet or a format or buffer change, is
                // skipped, and the loop tries again after the 10 ms timeout.
                int outputIndex = codec.dequeueOutputBuffer(info, TIMEOUT_USEC);
                if (outputIndex >= 0) {
                    boolean render = info.size != 0;
                    if (render) {
                        // The time is set before the frame is released, so the renderer knows it
                        // before the frame reaches the surface.
                        renderer.setNextFrameTimeStamp(info.presentationTimeUs);
                    }
                    codec.releaseOutputBuffer(outputIndex, render);
                    if (render) {
                        // Blocking here keeps at most one decoded frame waiting on the surface.
                        renderer.waitUntilNextFrame();
                    }
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            // Also reached when forceStop ends the loop early.
            renderer.setIsDecodingDone(true);
        } catch (Exception e) {
            Log.e(TAG, "decode failed", e);
            onErrorHandler.onError();
        } finally {
            if (codec != null) {
                codec.stop();
                codec.release();
            }
            extractor.release();
        }
    }
}
