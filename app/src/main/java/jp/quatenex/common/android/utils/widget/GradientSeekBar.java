package jp.quatenex.common.android.utils.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar whose track is a colour gradient, drawn over an optional background and under an
 * optional cover (the bar's frame).
 */
public class GradientSeekBar extends SeekBar {

    public GradientSeekBar(Context context) {
        super(context);
    }

    public GradientSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GradientSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param bottom drawn under the gradient (may be null)
     * @param gradient the track's colours
     * @param top drawn over the gradient (may be null)
     */
    public void setCustomDrawable(Drawable bottom, GradientDrawable gradient, Drawable top) {
        int count = 1 + (bottom != null ? 1 : 0) + (top != null ? 1 : 0);
        Drawable[] layers = new Drawable[count];
        int i = 0;
        if (bottom != null) {
            layers[i++] = bottom;
        }
        layers[i++] = gradient;
        if (top != null) {
            layers[i] = top;
        }
        int progress = getProgress();
        setProgressDrawable(new LayerDrawable(layers));
        setProgress(progress);
    }
}
