package jp.quatenex.linecamera.android.shooting.model;

import android.hardware.Camera;

/**
 * A width and height in pixels (camera sizes are in landscape).
 */
public class PictureSize {
    public int width;
    public int height;

    public PictureSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public PictureSize(Camera.Size size) {
        this(size.width, size.height);
    }

    /**
     * Width over height, e.g. 1.33 for a 4:3 landscape size.
     */
    public float getAspectRatio() {
        return height == 0 ? 0 : width / (float) height;
    }

    /**
     * The ratio of the long side to the short side, e.g. "1.33" for 4:3.
     */
    public String getDebugRatio() {
        int min = Math.min(width, height);
        if (min == 0) {
            return "NA";
        }
        return String.format("%.2f", Math.max(width, height) / (float) min);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PictureSize)) {
            return false;
        }
        PictureSize s = (PictureSize) o;
        return width == s.width && height == s.height;
    }

    @Override
    public int hashCode() {
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
