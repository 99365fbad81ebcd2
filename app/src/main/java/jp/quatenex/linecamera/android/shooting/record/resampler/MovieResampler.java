/*
 * Re-encodes one video file on a background thread. The worker opens readFile with a
 * MediaExtractor, builds an AVC MovieEncoder for saveFile unless PNG mode is on, wraps the
 * extractor in a MovieDecoder and hands both to a MovieCollager, which then runs with its own
 * completion and error callbacks. The fields are shared between that worker, the callbacks and the
 * caller: isSuccess() reads the flags they set, and stop() tears down whichever decoder, encoder
 * and collager exist at that moment.
 */
package jp.quatenex.linecamera.android.shooting.record.resampler;

import android.annotation.TargetApi;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.linecorp.b612.android.utils.DeviceInfo;

import java.io.File;

import jp.quatenex.linecamera.android.shooting.record.model.WatermarkAnimationType;
import jp.quatenex.linecamera.android.shooting.record.utils.BitrateUtil;

@TargetApi(18)
public class MovieResampler {
    private static final String TAG = "MovieResampler";

    private MovieDecoder decoder;
    private MovieEncoder encoder;
    private MovieCollager collager;
    private boolean isPngMode = false;

    private int surfaceWidth;
    private int surfaceHeight;
    private int fps;
    private boolean hasError;
    private boolean initSuccess;
    private long videoTime;
    private String saveFile;
    private String readFile;
    private DeviceInfo.MediaCodecDecoderType decoderType = DeviceInfo.MediaCodecDecoderType.SW_DECODER;
    private WatermarkAnimationType watermarkType;

    public MovieResampler(int width, int height, int fps, long videoTime, String saveFile, String readFileName, WatermarkAnimationType watermarkType, boolean isPngMode) {
        surfaceWidth = width;
        surfaceHeight = height;
        this.saveFile = saveFile;
        this.readFile = readFileName;
        this.watermarkType = watermarkType;
        this.fps = fps;
        this.videoTime = videoTime;
        this.isPngMode = isPngMode;

        decoderType = DeviceInfo.MediaCodecDecoderType.SW_DECODER;
    }

    /**
     * Returns at once with the running worker thread; the throwable check only sees a failure
     * recorded before it runs, and failures recorded later surface only through isSuccess().
     */
    public Thread start() throws Throwable {
        MovieResamplerWrapper wrapper = new MovieResamplerWrapper();
        Thread thread = new Thread(wrapper, "movie resampler");
        thread.start();
        if (wrapper.mThrowable != null) {
            // キャッチできなかった致命的エラーをcatch
            throw wrapper.mThrowable;
        }
        return thread;
    }

    /**
     * True only when the extractor opened a file with at least one track and no decoder error,
     * worker exception or collager error has since set hasError or cleared initSuccess.
     */
    public boolean isSuccess() {
        return initSuccess && !hasError;
    }

    /**
     * Each part is nulled after stopping, so a repeated call skips it; in PNG mode no encoder is
     * built, so none is stopped here.
     */
    public void stop() {
        if (decoder != null) {
            decoder.forceStop();
            decoder = null;
        }
        if (!isPngMode && encoder != null) {
            encoder.stop();
            encoder = null;
        }
        if (collager != null) {
            collager.stop();
            collager = null;
        }
    }

    private class MovieResamplerWrapper implements Runnable {
        private Throwable mThrowable;

        @Override
        public void run() {
            MediaExtractor extractor = null;
            try {
                extractor = new MediaExtractor();
                extractor.setDataSource(readFile);

                // A source without tracks counts as a failure; the bare Throwable is caught below,
                // leaving initSuccess false.
                if (extractor.getTrackCount() == 0) {
                    throw new Throwable();
                }

                // Set before the codecs are built, so later failures show up through hasError or
                // the collager's error callback rather than through this flag staying false.
                initSuccess = true;

                if (!isPngMode) {
                    int rawBitrate = BitrateUtil.getBitrateForMediaCodec(surfaceWidth, surfaceHeight, fps);
                    // The encoder writes saveFile at the resampler's surface size and fps, with a
                    // bitrate derived from those same three values.
                    encoder = new MovieEncoder(saveFile, MediaFormat.MIMETYPE_VIDEO_AVC, surfaceWidth, surfaceHeight, fps, rawBitrate, 20);
                    encoder.prepareEncoder();
                }

                // Decoder failures mark the run as failed and stop the collager so rendering ends.
                decoder = new MovieDecoder(extractor, MediaFormat.MIMETYPE_VIDEO_AVC, "OMX.google.h264.decoder", new MovieDecoder.OnErrorHandler() {
                    @Override
                    public void onError() {
                        hasError = true;
                        collager.stop();
                    }
                });

                // Exactly one decoder feeds the collager; in PNG mode the encoder argument is
                // null.
                collager = new MovieCollager(
                        null,
                        surfaceWidth,
                        surfaceHeight,
                        fps,
                        videoTime,
                        new MovieDecoder[]{decoder},
                        encoder,
                        watermarkType,
                        isPngMode);

                // On completion the whole pipeline is released through the outer stop().
                collager.setOnComplete(new Runnable() {
                    @Override
                    public void run() {
                        stop();
                    }
                });

                // On a collager error the run is marked unsuccessful and the partly written output
                // file is deleted.
                collager.setOnError(new Runnable() {
                    @Override
                    public void run() {
                        initSuccess = false;
                        File delFile = new File(saveFile);
                        delFile.delete();
                    }
                });

                // The renderer is started and awaited before start(), so the collager begins only
                // once its surface renderer is initialised.
                collager.startSurfaceRenderer();
                collager.waitForInit();
                collager.start();

            } catch (Throwable e) {
                mThrowable = e;
                hasError = true;
                // The extractor is released here only when no decoder was built; once passed to
                // the MovieDecoder constructor it is left to that decoder.
                if (decoder == null && extractor != null) {
                    extractor.release();
                }
            }
        }
    }
}
