package jp.quatenex.linecamera.android.shooting.model;

import android.hardware.Camera;

import java.util.List;

/**
 * Picks camera picture and preview sizes for the screen ratios: 4:3 normally, 16:9 in full mode.
 * Camera sizes are landscape (width is the long side).
 */
public class RatioScreenUtil {
    static final float RATIO_FULL = 16 / 9f;
    static final float RATIO_NORMAL = 4 / 3f;
    static final float RATIO_TOLERANCE = 0.02f;

    static boolean isRatio(Camera.Size size, float ratio) {
        if (size.height == 0) {
            return false;
        }
        return Math.abs(size.width / (float) size.height - ratio) < RATIO_TOLERANCE;
    }

    /**
     * True when any of the sizes is 16:9.
     */
    public static boolean hasFullModeResolution(List<Camera.Size> sizes) {
        if (sizes == null) {
            return false;
        }
        for (Camera.Size size : sizes) {
            if (isRatio(size, RATIO_FULL)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param sizes sorted by area, smallest first
     * @return the largest size of the wanted ratio not wider than targetWidth; without one, the
     *         smallest size of that ratio; without any of that ratio, the largest size.
     */
    public static Camera.Size getLargePreviewSizeFromList(List<Camera.Size> sizes, boolean full, int targetWidth) {
        float ratio = full ? RATIO_FULL : RATIO_NORMAL;
        Camera.Size result = null;
        Camera.Size smallestOfRatio = null;
        for (Camera.Size size : sizes) {
            if (!isRatio(size, ratio)) {
                continue;
            }
            if (smallestOfRatio == null) {
                smallestOfRatio = size;
            }
            if (size.width <= targetWidth) {
                result = size;
            }
        }
        if (result == null) {
            result = smallestOfRatio;
        }
        if (result == null) {
            result = sizes.get(sizes.size() - 1);
        }
        return result;
    }

    /**
     * @param sizes sorted by area, largest first
     * @param widthForCapture the wanted capture width (on the long, landscape side)
     * @return the largest picture size of the wanted ratio, with the largest power-of-two sample
     *         size that still keeps the landscape width at or above widthForCapture
     */
    public static PictureSizeWithSample getPictureSizeWithSample(List<Camera.Size> sizes, boolean full, int widthForCapture) {
        float ratio = full ? RATIO_FULL : RATIO_NORMAL;
        Camera.Size chosen = null;
        for (Camera.Size size : sizes) {
            if (isRatio(size, ratio)) {
                chosen = size;
                break;
            }
        }
        if (chosen == null) {
            chosen = sizes.get(0);
        }
        int sample = 1;
        if (widthForCapture > 0) {
            while (chosen.width / (sample * 2) >= widthForCapture) {
                sample *= 2;
            }
        }
        return new PictureSizeWithSample(new PictureSize(chosen), sample, full && isRatio(chosen, RATIO_FULL));
    }
}
