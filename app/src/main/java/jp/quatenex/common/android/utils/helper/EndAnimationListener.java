package jp.quatenex.common.android.utils.helper;

import android.view.animation.Animation;

/**
 * An AnimationListener for callers that only want the end.
 */
public class EndAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }
}
