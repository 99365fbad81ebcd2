/*
 * Animates a view's translationY between its resting place and a point one view height beyond the
 * top or bottom edge, over 200 ms, then runs an optional end listener.
 */
package jp.quatenex.linecamera.android.common.helper;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import jp.quatenex.common.android.utils.helper.EndAnimatorListener;

/**
 * Slides a bar in from (or out to) the top or bottom edge. A hidden bar ends GONE.
 */
public class SimpleAnimationHelper {

	static final int DURATION = 200;

	public static void slideShowFromTop(View v, boolean show) {
		slide(v, show, true, null);
	}

	public static void slideShowFromBottom(View v, boolean show) {
		slide(v, show, false, null);
	}

	public static void slideShowFromBottom(View v, boolean show, EndAnimatorListener listener) {
		slide(v, show, false, listener);
	}

	private static void slide(final View v, final boolean show, boolean fromTop, final EndAnimatorListener listener) {
		// Before layout the height is 0, so a fixed 1000-pixel offset is used to keep the view off
		// screen; a laid-out 120-pixel bar from the top moves between -120 and 0.
		float offset = v.getHeight() == 0 ? 1000 : v.getHeight();
		float hidden = fromTop ? -offset : offset;
		v.setVisibility(View.VISIBLE);
		ObjectAnimator animator = show ? ObjectAnimator.ofFloat(v, "translationY", hidden, 0)
				: ObjectAnimator.ofFloat(v, "translationY", 0, hidden);
		animator.setDuration(DURATION);
		animator.addListener(new EndAnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Only a hide changes visibility at the end; translationY is left at the hidden
				// offset, which the next show starts from anyway.
				if (!show) {
					v.setVisibility(View.GONE);
				}
				if (listener != null) {
					listener.onAnimationEnd(animation);
				}
			}
		});
		animator.start();
	}
}
