package jp.quatenex.linecamera.android.shooting.record.model;

import android.graphics.Matrix;

import jp.quatenex.linecamera.android.R;

/**
 * The animated watermark burnt into saved videos. Its sprite is a strip of frameCount frames laid
 * side by side, each width x height at a 720 px short side; the animation runs through the frames
 * in ANIMATION_DURATION ms and then holds the last one.
 */
public enum WatermarkAnimationType {
    NONE(0, 0, 0, 1),
    TYPE1(R.drawable.video_watermark_sprite, 160, 40, 8);

    /** How long the moving watermark lasts, as its callers count it. */
    public static final long ANIMATION_DURATION = 2000L;

    private final int spriteResId;
    private final int width;
    private final int height;
    private final int frameCount;

    WatermarkAnimationType(int spriteResId, int width, int height, int frameCount) {
        this.spriteResId = spriteResId;
        this.width = width;
        this.height = height;
        this.frameCount = frameCount;
    }

    public int getSpriteResId() {
        return spriteResId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Places the frame shown at timeMs (0..ANIMATION_DURATION) of the strip at 0,0, scaled. E.g.
     * 8 frames at 1000 ms show frame 4.
     */
    public Matrix getMatrixAtTime(long timeMs, float scale) {
        int frame = (int) (Math.max(0, timeMs) * frameCount / ANIMATION_DURATION);
        return getFrameMatrix(Math.min(frame, frameCount - 1), scale);
    }

    /**
     * The watermark without animation: the last frame, for videos shorter than the animation.
     */
    public Matrix getSingleWatermarkMatrix(float scale) {
        return getFrameMatrix(frameCount - 1, scale);
    }

    private Matrix getFrameMatrix(int frame, float scale) {
        Matrix matrix = new Matrix();
        matrix.setTranslate(-frame * width, 0);
        matrix.postScale(scale, scale);
        return matrix;
    }
}
