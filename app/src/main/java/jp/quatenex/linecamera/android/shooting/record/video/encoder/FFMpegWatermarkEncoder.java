package jp.quatenex.linecamera.android.shooting.record.video.encoder;

import com.linecorp.b612.android.ffmpeg.FFmpegHandler;
import com.linecorp.b612.android.filter.oasis.utils.Size;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Encodes the watermarked frames of ApplyVideoWatermark into an MP4 through FFmpegHandler. All
 * native calls run in order on one thread of its own; a frame passed to onFrame belongs to the
 * encoder and is freed once written.
 */
public class FFMpegWatermarkEncoder {
    private final ExecutorService encoderThread = Executors.newSingleThreadExecutor();
    private final FFmpegHandler ffmpegHandler = new FFmpegHandler();
    private long codec;
    private long muxer;
    private long pkt;

    public void startEncoding(final String saveFileName, final Size videoSize, final int videoStrideWidth,
                              final int videoStrideHeight, final int bitrate, final int fps) {
        encoderThread.execute(new Runnable() {
            @Override
            public void run() {
                codec = ffmpegHandler.initEncoder(videoStrideWidth, videoStrideHeight, bitrate, fps);
                muxer = ffmpegHandler.allocMuxer(saveFileName, codec, fps);
                pkt = ffmpegHandler.allocPkt();
            }
        });
    }

    public void onFrame(final long frame) {
        encoderThread.execute(new Runnable() {
            @Override
            public void run() {
                if (0 != ffmpegHandler.writeCodec(codec, frame, pkt)) {
                    ffmpegHandler.writeFrameIntoMuxer(muxer, pkt);
                }
                ffmpegHandler.freeFrameWithoutBuffer(frame);
            }
        });
    }

    /**
     * Flushes the codec, closes the file, then runs onEnd on the encoder thread.
     */
    public void onEndEncoding(final Runnable onEnd) {
        encoderThread.execute(new Runnable() {
            @Override
            public void run() {
                // A frame of 0 flushes the codec until no packet comes back.
                while (0 != ffmpegHandler.writeCodec(codec, 0, pkt)) {
                    ffmpegHandler.writeFrameIntoMuxer(muxer, pkt);
                }
                ffmpegHandler.freePkt(pkt);
                ffmpegHandler.closeAndFreeMuxer(muxer);
                ffmpegHandler.closeCodec(codec);
                onEnd.run();
            }
        });
        encoderThread.shutdown();
    }
}
