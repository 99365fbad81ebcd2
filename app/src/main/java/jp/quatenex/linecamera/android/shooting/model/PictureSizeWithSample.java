package jp.quatenex.linecamera.android.shooting.model;

/**
 * A camera picture size and the decode sample size that brings it down to the wanted width.
 */
public class PictureSizeWithSample {
    public final PictureSize size;
    public final int sampleSize;
    private final boolean full;

    public PictureSizeWithSample(PictureSize size, int sampleSize, boolean full) {
        this.size = size;
        this.sampleSize = Math.max(1, sampleSize);
        this.full = full;
    }

    /**
     * A copy that keeps its own size, so the copy stays as it is when the original changes.
     */
    public PictureSizeWithSample(PictureSizeWithSample other) {
        this(new PictureSize(other.size.width, other.size.height), other.sampleSize, other.full);
    }

    public PictureSize getPictureSize() {
        return size;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    /**
     * The size after decoding with the sample size.
     */
    public PictureSize getEffectivePictureSize() {
        return new PictureSize(size.width / sampleSize, size.height / sampleSize);
    }

    /**
     * True when the size was chosen for the full (9:16) ratio.
     */
    public boolean isFull() {
        return full;
    }

    public String getDebugRatio() {
        return size.getDebugRatio();
    }

    @Override
    public String toString() {
        return size + "/" + sampleSize;
    }
}
