/*
 * Draws an ImageView turned to the device orientation. RotatableHelper keeps the degree, and each
 * draw steps it toward the target and rotates the canvas to match.
 */
package jp.quatenex.common.android.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A ImageView that draws its content turned to the device orientation.
 */
public class RotatableImageView extends ImageView implements Rotatable {

    /**
     * Bound to this view, so the helper can invalidate it and ask for each animation frame.
     */
    private final RotatableHelper helper = new RotatableHelper(this);

    public RotatableImageView(Context context) {
        super(context);
    }

    public RotatableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotatableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOrientation(int degree, boolean animation) {
        helper.setOrientation(degree, animation);
    }

    /**
     * Picks the state of a multi-state image (its drawable level).
     */
    public void setStateIdx(int stateIdx) {
        // With a level-list drawable, the level chooses which image is shown.
        setImageLevel(stateIdx);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        // Rotates by minus the degree about the centre, so 90 turns the content 90 degrees
        // counter-clockwise. While an animation runs, the helper call also asks for the next
        // frame.
        canvas.rotate(-helper.updateCurrentDegreeAndView(), getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        // Undoes the rotation, so later drawing on the shared canvas isn't turned.
        canvas.restoreToCount(saveCount);
    }
}
