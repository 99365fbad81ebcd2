/*
 * Fades a view between hidden and shown, either at once or with an alpha animation over the given
 * duration, and calls an optional listener when done; a hidden view always ends GONE.
 */
package jp.quatenex.linecamera.android.common.helper;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Fades a view in or out with a view animation. A hidden view ends GONE.
 */
public class AlphaAnimationHelper {

	public interface OnEndAnimationListener {
		void onEndAnimation();
	}

	public static void show(View v, boolean visible, boolean animationFlag, int duration) {
		show(v, visible, animationFlag, duration, null);
	}

	public static void show(final View v, final boolean visible, boolean animationFlag, int duration,
			final OnEndAnimationListener listener) {
		// Stops any fade still running on the view so the new one starts from a clean state.
		v.clearAnimation();
		if (!animationFlag) {
			v.setVisibility(visible ? View.VISIBLE : View.GONE);
			if (listener != null) {
				listener.onEndAnimation();
			}
			return;
		}
		AlphaAnimation animation = visible ? new AlphaAnimation(0.0f, 1.0f) : new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(duration);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (!visible) {
					v.setVisibility(View.GONE);
				}
				if (listener != null) {
					listener.onEndAnimation();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		// The view is made visible before either fade so it can be seen animating; a fade-out
		// leaves it visible until onAnimationEnd sets it GONE.
		v.setVisibility(View.VISIBLE);
		v.startAnimation(animation);
	}
}
