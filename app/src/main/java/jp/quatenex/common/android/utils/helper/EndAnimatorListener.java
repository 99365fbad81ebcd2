/*
 * Implements every AnimatorListener callback as empty, so a subclass overrides only
 * onAnimationEnd; a cancelled animator still calls onAnimationEnd after onAnimationCancel.
 */
package jp.quatenex.common.android.utils.helper;

import android.animation.Animator;

/**
 * An AnimatorListener for callers that only want the end.
 */
public class EndAnimatorListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }
}
