package jp.quatenex.linecamera.android.shooting.record.utils;

/**
 * Video bitrates from frame size and rate: bits per pixel times pixels per second.
 */
public class BitrateUtil {

    private static final float BITS_PER_PIXEL = 0.25f;

    /** Ceiling for MediaCodec encoders, the rate AvcSurfaceEncoder also asks for. */
    private static final int MEDIA_CODEC_MAX_BITRATE = 10000000;

    /**
     * E.g. 720x1280 at 30 fps gives 6912000 bps.
     */
    public static int getBitrate(int width, int height, int fps) {
        return (int) (BITS_PER_PIXEL * width * height * fps);
    }

    /**
     * The same rate, kept at or under what MediaCodec encoders take.
     */
    public static int getBitrateForMediaCodec(int width, int height, int fps) {
        return Math.min(getBitrate(width, height, fps), MEDIA_CODEC_MAX_BITRATE);
    }
}
