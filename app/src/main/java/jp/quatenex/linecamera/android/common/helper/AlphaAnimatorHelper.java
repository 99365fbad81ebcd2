/*
 * Fades views in or out by setting or animating their alpha. A view stays VISIBLE even when faded
 * to zero. The running animator is kept in the view's tag under R.id.animation_tag, so a later
 * call cancels it before changing alpha again.
 */
package jp.quatenex.linecamera.android.common.helper;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.view.View;

import jp.quatenex.linecamera.android.R;

public class AlphaAnimatorHelper {

    public static final int FADE_IN_DURATION = 100;
    public static final int FADE_OUT_DURATION = 300;

    /**
     * Fade-in uses 100 ms and fade-out uses 300 ms.
     */
    public static void show(View v, boolean visible, boolean animationFlag) {
        int duration = FADE_OUT_DURATION;
        if (visible) {
            duration = FADE_IN_DURATION;
        }
        show(v, visible, animationFlag,duration);
    }

    public static void show(View[] views, boolean visible, boolean animationFlag, int duration) {
        for (View v : views) {
            show(v, visible, animationFlag, duration);
        }
    }

    public static void show(View v, boolean visible, boolean animationFlag, int duration) {
        show(v, visible, animationFlag, duration, null);
    }

    public static void show(View v, boolean visible, boolean animationFlag, int duration, TimeInterpolator interpolator) {
        // Hiding a view that is already not VISIBLE returns early, so it is not made visible just
        // to fade it out.
        if (!visible && v.getVisibility() != View.VISIBLE) {
            return;
        }
        float alpha = visible ? 1.0f : 0.0f;
        v.setVisibility(View.VISIBLE);

        // Cancelling the earlier animator stops two animations from fighting over the same alpha.
        Object aniObj = v.getTag(R.id.animation_tag);
        if (aniObj instanceof Animator) {
            ((Animator)aniObj).cancel();
        }

        if(!animationFlag) {
            v.setAlpha(alpha);
        }else {
            Animator ani = ObjectAnimator.ofFloat(v, "alpha", alpha);
            ani.setDuration(duration);
            ani.setInterpolator(interpolator);
            ani.start();
            v.setTag(R.id.animation_tag, ani);
        }
    }
}
