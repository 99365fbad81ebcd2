/*
 * Fades the view in over FADE_IN_DURATION milliseconds each time setVisibility turns it visible,
 * but only while animatable is set.
 */
package jp.quatenex.linecamera.android.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

/**
 * An icon that, when animatable, fades in each time it becomes visible.
 */
public class AlphaAnimatableImageView extends ImageView {

	static final int FADE_IN_DURATION = 300;

	private boolean animatable;

	public AlphaAnimatableImageView(Context context) {
		super(context);
	}

	public AlphaAnimatableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlphaAnimatableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAnimatable(boolean animatable) {
		this.animatable = animatable;
	}

	@Override
	public void setVisibility(int visibility) {
		// This is read before the super call, because afterwards getVisibility already returns
		// VISIBLE; a second VISIBLE call on a shown view starts no fade.
		boolean becomesVisible = visibility == VISIBLE && getVisibility() != VISIBLE;
		super.setVisibility(visibility);
		if (animatable && becomesVisible) {
			AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
			fadeIn.setDuration(FADE_IN_DURATION);
			startAnimation(fadeIn);
		}
	}
}
