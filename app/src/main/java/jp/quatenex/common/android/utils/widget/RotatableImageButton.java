package jp.quatenex.common.android.utils.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A ImageButton that draws its content turned to the device orientation.
 */
public class RotatableImageButton extends ImageButton implements Rotatable {

    private final RotatableHelper helper = new RotatableHelper(this);
    private boolean glowFlag;

    public RotatableImageButton(Context context) {
        super(context);
    }

    public RotatableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotatableImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOrientation(int degree, boolean animation) {
        helper.setOrientation(degree, animation);
    }

    /**
     * Picks the state of a multi-state image (its drawable level), as RotatableImageView does.
     */
    public void setStateIdx(int stateIdx) {
        setImageLevel(stateIdx);
    }

    /**
     * With the glow on, a soft dark halo is drawn under the icon so that it stays readable on a
     * bright preview.
     */
    public void setGlowFlag(boolean glowFlag) {
        if (this.glowFlag != glowFlag) {
            this.glowFlag = glowFlag;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        canvas.rotate(-helper.updateCurrentDegreeAndView(), getWidth() / 2f, getHeight() / 2f);
        if (glowFlag && getWidth() > 0 && getHeight() > 0) {
            drawGlow(canvas);
        }
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    private void drawGlow(Canvas canvas) {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        super.onDraw(new Canvas(bitmap));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setMaskFilter(new BlurMaskFilter(4f, BlurMaskFilter.Blur.NORMAL));
        int[] offset = new int[2];
        Bitmap alpha = bitmap.extractAlpha(paint, offset);
        paint.setMaskFilter(null);
        paint.setColor(Color.argb(0x80, 0, 0, 0));
        canvas.drawBitmap(alpha, offset[0], offset[1], paint);
        alpha.recycle();
        bitmap.recycle();
    }
}
