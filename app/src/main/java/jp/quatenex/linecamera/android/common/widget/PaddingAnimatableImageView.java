package jp.quatenex.linecamera.android.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The gallery's zoom-in image. clear() puts it back to no padding, no transform and full opacity
 * before the next animation.
 */
public class PaddingAnimatableImageView extends ImageView {

	public PaddingAnimatableImageView(Context context) {
		super(context);
	}

	public PaddingAnimatableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PaddingAnimatableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void clear() {
		clearAnimation();
		setPadding(0, 0, 0, 0);
		setAlpha(1.0f);
		setScaleX(1.0f);
		setScaleY(1.0f);
		setTranslationX(0);
		setTranslationY(0);
	}
}
