/*
 * Extends Button so that an AutoFitTextHelper, made in init, receives the text, size and measure
 * callbacks. Before each text change and each measure, the helper is first given this button's
 * compound drawable width, so the fit uses the width left beside the current drawables.
 */
package jp.quatenex.linecamera.android.gallery.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A single-line Button whose text shrinks to fit the width left beside its compound drawables
 * (AutoFitTextHelper).
 */
public class AutoFitButton extends Button {

    private AutoFitTextHelper helper;

    public AutoFitButton(Context context) {
        super(context);
        init();
    }

    public AutoFitButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoFitButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        helper = new AutoFitTextHelper(this);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The Button constructor sets the text before init has made the helper.
        if (helper != null) {
            helper.setComponentDrawableWidth(this);
            helper.onTextChanged(text, start, lengthBefore, lengthAfter);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Unlike onTextChanged, there is no null check here, because size changes only arrive
        // after construction has finished.
        helper.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The drawable width is refreshed and the helper runs before super.onMeasure, so whatever
        // the helper changes counts in this measure pass.
        helper.setComponentDrawableWidth(this);
        helper.onMeasure(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
