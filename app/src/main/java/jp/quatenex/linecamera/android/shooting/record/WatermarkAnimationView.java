package jp.quatenex.linecamera.android.shooting.record;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import jp.quatenex.linecamera.android.shooting.record.model.WatermarkAnimationType;
import jp.quatenex.linecamera.android.shooting.record.video.encoder.ApplyVideoWatermark;

/**
 * Shows over the video preview the watermark that saving burns in, at the bottom right, following
 * the same timing: a video shorter than the animation shows the still watermark throughout;
 * a longer one shows nothing until its last ANIMATION_DURATION ms, then the animation. The clock
 * is the timer's (the video position).
 */
public class WatermarkAnimationView extends View {

    public interface OnAnimationTimer {
        /** The current time in ms of the video shown. */
        long onRefreshTime();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private OnAnimationTimer onAnimationTimer;
    private WatermarkAnimationType watermarkType;
    private Bitmap stripeWatermark;
    private float scale;
    private long duration;

    public WatermarkAnimationView(Context context) {
        super(context);
    }

    public WatermarkAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnAnimationTimer(OnAnimationTimer onAnimationTimer) {
        this.onAnimationTimer = onAnimationTimer;
        invalidate();
    }

    /**
     * minSize is the short side of the video as shown; sizes follow a 720 px short side.
     */
    public void setWatermark(WatermarkAnimationType watermarkType, int minSize) {
        this.watermarkType = watermarkType;
        this.stripeWatermark = ApplyVideoWatermark.decodeWatermarkBitmap(watermarkType);
        this.scale = minSize / 720.0f;
        invalidate();
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (watermarkType == null || stripeWatermark == null || onAnimationTimer == null) {
            return;
        }
        long movableTime = duration - WatermarkAnimationType.ANIMATION_DURATION;
        long time = onAnimationTimer.onRefreshTime();
        if (movableTime < 0 || movableTime <= time) {
            int width = Math.round(watermarkType.getWidth() * scale);
            int height = Math.round(watermarkType.getHeight() * scale);
            int margin = Math.round(20 * scale);
            canvas.save();
            canvas.translate(getWidth() - width - margin, getHeight() - height - margin);
            canvas.clipRect(0, 0, width, height);
            canvas.drawBitmap(stripeWatermark, movableTime < 0 ? watermarkType.getSingleWatermarkMatrix(scale)
                    : watermarkType.getMatrixAtTime(time - movableTime, scale), paint);
            canvas.restore();
        }
        postInvalidateOnAnimation();
    }
}
