/*
 * Draws a TextView turned to the device orientation. RotatableHelper keeps the degree, and each
 * draw advances it toward the target and rotates the canvas before the text is drawn.
 */
package jp.quatenex.common.android.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws its content turned to the device orientation.
 */
public class RotatableTextView extends TextView implements Rotatable {

    /**
     * Holds the current and target degrees and invalidates this view while turning.
     */
    private final RotatableHelper helper = new RotatableHelper(this);

    public RotatableTextView(Context context) {
        super(context);
    }

    public RotatableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotatableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOrientation(int degree, boolean animation) {
        helper.setOrientation(degree, animation);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        // The canvas turns opposite to the degree about the view's centre. The helper moves at
        // most 15 degrees a frame, so a 90-degree turn takes six frames.
        canvas.rotate(-helper.updateCurrentDegreeAndView(), getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
