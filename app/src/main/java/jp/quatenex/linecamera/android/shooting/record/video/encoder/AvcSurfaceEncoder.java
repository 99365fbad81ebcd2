/*
 * Wraps a surface-input H.264 MediaCodec encoder and republishes its output buffers as
 * EncodingInfo events on an Rx subject. Frames are drawn through the EGL WindowSurface created in
 * init. Each offerEncoder call posts a drain of ready output onto a dedicated file I/O thread. The
 * final call, made with an end handler, also signals end of input and drains until end of stream.
 * The expected order is constructor, init, repeated offerEncoder, one final offerEncoder with a
 * handler, then close.
 */
package jp.quatenex.linecamera.android.shooting.record.video.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

import jp.quatenex.linecamera.android.shooting.model.Orientation;

import rx.Observable;
import rx.subjects.PublishSubject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AvcSurfaceEncoder {
    public static final String MIME = "video/avc";
    private final HandlerThread fileIOThread = new HandlerThread(AvcSurfaceEncoder.class.getSimpleName() + "_fileIO");
    private PublishSubject<EncodingInfo> encodingInfoPublishSubject = PublishSubject.create();
    private long lastDecodedTime = 0;
    private WindowSurface inputSurface;
    private final MediaCodec mediaCodec;
    private MediaFormat lastFormat;
    private final Handler fileIOHandler;

    /**
     * Configures a 10 Mbit/s encoder for the given size with surface input and a key frame every
     * second. It then starts the I/O thread whose looper backs fileIOHandler.
     */
    public AvcSurfaceEncoder(int videoWidth, int videoHeight) throws IOException {
        mediaCodec = MediaCodec.createEncoderByType(MIME);

        final MediaFormat format = MediaFormat.createVideoFormat(MIME, videoWidth, videoHeight);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 10000000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 20);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // Holds the requested format until the codec reports its real output format.
        lastFormat = format;

        fileIOThread.start();
        fileIOHandler = new Handler(fileIOThread.getLooper());
    }

    public void init(EglCore eglCore, int displayWidth, int displayHeight, Orientation firstShotOrientation, Orientation currentOrientation) {
        // The codec's input surface must be created after configure and before start, which is why
        // it is created just before mediaCodec.start().
        inputSurface = new WindowSurface(eglCore, createInputSurface(), true); // Surface from encoder
        mediaCodec.start();
    }

    public void close() throws IOException {
        mediaCodec.stop();
        mediaCodec.release();
        // quitSafely lets drain and end tasks already posted run before the thread stops.
        fileIOThread.quitSafely();
    }

    private Surface createInputSurface() {
        return mediaCodec.createInputSurface();
    }

    public WindowSurface getInputSurface() {
        return inputSurface;
    }

    public Observable<EncodingInfo> getEncodingInfos() {
        return encodingInfoPublishSubject;
    }

    public MediaFormat getLastFormat() {
        return lastFormat;
    }

    /**
     * A non-null endEventHandler marks the final call. End of input is signalled first, so the
     * drain can wait for the end-of-stream buffer. Errors are only printed.
     */
    public void offerEncoder(final Runnable endEventHandler) {
        try {
            if (endEventHandler != null) {
                // send end-of-stream to encoder, and drain remaining output
                mediaCodec.signalEndOfInputStream();
            }

            handleOutput(endEventHandler);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void handleOutput(final Runnable endEventHandler) {
        final boolean isEnd = endEventHandler != null;
        // this is end offer

        fileIOHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ByteBuffer[] encoderOutputBuffers = mediaCodec.getOutputBuffers();
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    // A timeout of -1 blocks until output arrives, while 0 returns at once. On a
                    // non-end pass any negative status ends it, and pending output is picked up by
                    // a later offer.
                    int encoderStatus = mediaCodec.dequeueOutputBuffer(bufferInfo, isEnd ? -1 : 0);

                    if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        lastFormat = mediaCodec.getOutputFormat();
                        // should happen before receiving buffers, and should only happen once
                    }
                    // Non-end passes take only buffers that are already ready. The end pass keeps
                    // going through format and buffer-set changes, blocking each time, until a
                    // buffer carries the end-of-stream flag.
                    while (encoderStatus >= 0 || (isEnd && encoderStatus != MediaCodec.INFO_TRY_AGAIN_LATER)) {
                        if (encoderStatus < 0) {
                            if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                // Buffer indices refer to the current output buffer set, so the
                                // array is refreshed when the codec replaces it.
                                encoderOutputBuffers = mediaCodec.getOutputBuffers();
                            }
                            encoderStatus = mediaCodec.dequeueOutputBuffer(bufferInfo, -1);
                            if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                lastFormat = mediaCodec.getOutputFormat();
                            }
                            continue;
                        }
                        ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];

                        // A negative timestamp is replaced by the previous buffer's; for example
                        // 33000, 66000, -1 is published as 33000, 66000, 66000.
                        if (0 > bufferInfo.presentationTimeUs) {
                            bufferInfo.presentationTimeUs = lastDecodedTime;
                        }
                        lastDecodedTime = bufferInfo.presentationTimeUs;

                        final EncodingInfo encodingInfo =
                            new EncodingInfo(encodedData, bufferInfo, lastFormat);
                        // The buffer goes back to the codec right after onNext returns, and
                        // bufferInfo is reused by the next dequeue, so subscribers must consume
                        // the data within onNext.
                        encodingInfoPublishSubject.onNext(encodingInfo);

                        mediaCodec.releaseOutputBuffer(encoderStatus, false);

                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            // reached end of stream
                            break;
                        }
                        encoderStatus = mediaCodec.dequeueOutputBuffer(bufferInfo, isEnd ? -1 : 0);

                        if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            lastFormat = mediaCodec.getOutputFormat();
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    // An error terminates the subject, so later events from this encoder are not
                    // delivered.
                    encodingInfoPublishSubject.onError(t);
                }

            }
        });

        // Posted after the drain on the same looper. The end handler therefore runs only once the
        // final buffers are published, and subscribers see onCompleted after it.
        if (endEventHandler != null) {
            fileIOHandler.post(endEventHandler);
            fileIOHandler.post(new Runnable() {
                @Override
                public void run() {
                    encodingInfoPublishSubject.onCompleted();
                }
            });
        }
    }

}
