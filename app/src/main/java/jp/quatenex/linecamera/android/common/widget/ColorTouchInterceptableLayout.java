package jp.quatenex.linecamera.android.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import jp.quatenex.common.android.utils.helper.EndAnimationListener;

/**
 * The collage colour panel. It keeps the top margin it was laid out with; the HSV picker moves it
 * up to the top (margin 0) and the palette restores it. While intercepting it takes the touches
 * its children leave, so they do not reach the photo below.
 */
public class ColorTouchInterceptableLayout extends RelativeLayout {

	static final int ANIMATION_DURATION = 200;

	private int originalTopMargin = -1;
	private boolean stopIntercept;

	public ColorTouchInterceptableLayout(Context context) {
		super(context);
	}

	public ColorTouchInterceptableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColorTouchInterceptableLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setStopIntercept(boolean stopIntercept) {
		this.stopIntercept = stopIntercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return !stopIntercept || super.onTouchEvent(event);
	}

	private ViewGroup.MarginLayoutParams marginParams() {
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (!(lp instanceof ViewGroup.MarginLayoutParams)) {
			return null;
		}
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
		if (originalTopMargin < 0) {
			originalTopMargin = mlp.topMargin;
		}
		return mlp;
	}

	private void setTopMargin(int margin) {
		ViewGroup.MarginLayoutParams mlp = marginParams();
		if (mlp != null) {
			mlp.topMargin = margin;
			setLayoutParams(mlp);
		}
	}

	/**
	 * Moves the panel to the top at once.
	 */
	public void initTopMargin() {
		setTopMargin(0);
	}

	public void initTopMarginWithAnimation(final EndAnimationListener listener) {
		ViewGroup.MarginLayoutParams mlp = marginParams();
		int from = mlp == null ? 0 : mlp.topMargin;
		animateTo(from, 0, listener);
	}

	public void restoreTopMarginWithAnimation() {
		ViewGroup.MarginLayoutParams mlp = marginParams();
		if (mlp == null) {
			return;
		}
		animateTo(mlp.topMargin, originalTopMargin, null);
	}

	private void animateTo(int from, final int to, final EndAnimationListener listener) {
		setTopMargin(to);
		TranslateAnimation animation = new TranslateAnimation(0, 0, from - to, 0);
		animation.setDuration(ANIMATION_DURATION);
		animation.setAnimationListener(new EndAnimationListener() {
			@Override
			public void onAnimationEnd(Animation a) {
				if (listener != null) {
					listener.onAnimationEnd(a);
				}
			}
		});
		startAnimation(animation);
	}
}
