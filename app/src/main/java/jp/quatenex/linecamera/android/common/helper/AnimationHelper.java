/*
 * Builds and starts view animations that show or hide views by sliding vertically or horizontally
 * and fading, plus an override for activity transitions. Vertical effects last
 * VERTICALITY_ANI_DURATION ms and horizontal ones HORIZONTALITY_ANI_DURATION ms, unless the caller
 * passes its own duration. Shorter overloads delegate to the fuller versions with a default
 * duration or a null listener. switchVerticalityAnimation and switchHorizontalityAnimation take
 * their travel distance from the parent's size, so the parent must already be laid out. Only
 * runVeriticalTranslateAnim sets the view's visibility itself; the other methods leave that to the
 * caller's listener.
 */
package jp.quatenex.linecamera.android.common.helper;

import android.app.Activity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import jp.quatenex.common.android.utils.helper.EndAnimationListener;
import jp.quatenex.linecamera.android.R;

public class AnimationHelper {
    public static final int HORIZONTALITY_ANI_DURATION = 300;
    public static final int VERTICALITY_ANI_DURATION = 200;

    /**
     * Passing 0, 0 suppresses the pending window transition; otherwise the home-to-camera enter
     * and exit animations are used. It only takes effect when called right after startActivity or
     * finish.
     */
    public static void doFlipAnimationSDKIndenpendently(Activity owner, boolean animationFlag) {
        if (!animationFlag) {
            owner.overridePendingTransition(0, 0);
        } else {
            owner.overridePendingTransition(R.anim.home_to_camera_enter, R.anim.home_to_camera_exit);
        }
    }

    public static void runVeriticalTranslateAnim(final View v, boolean translatedFromTop, final int visibility, final EndAnimationListener endAnimationListener) {
        // Does nothing when the view already has the target visibility, so repeated calls do not
        // restart the slide.
        if (v.getVisibility() != visibility) {

            boolean visible = visibility == View.VISIBLE;
            // With RELATIVE_TO_SELF, 1 means one full view height. Showing from the top slides
            // from -1 (above) to 0, and hiding toward the top slides from 0 to -1. When
            // translatedFromTop is false the sign is +1, so the view moves from or to below.
            int sign = translatedFromTop ? -1 : 1;

            TranslateAnimation transAnim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, visible ? sign : 0.0f,
                    Animation.RELATIVE_TO_SELF, visible ? 0.0f : sign);
            // The view is made visible for the slide even when it is being hidden, because a
            // hidden view would not draw the animation; the requested visibility is applied when
            // the slide ends.
            v.setVisibility(View.VISIBLE);
            transAnim.setDuration(VERTICALITY_ANI_DURATION);
            transAnim.setAnimationListener(new EndAnimationListener() {

                @Override
                public void onAnimationEnd(final Animation animation) {
                    // Visibility is applied only at the end, so a hiding view stays on screen
                    // until the slide finishes. The caller's listener runs after visibility is
                    // final.
                    v.setVisibility(visibility);
                    if (endAnimationListener != null) {
                        endAnimationListener.onAnimationEnd(animation);
                    }
                }
            });
            v.startAnimation(transAnim);
        }
    }

    public static void switchVerticalityAnimation(View v, boolean activate, AnimationListener listener) {
        // Clears any running animation first, so a new toggle replaces the old one instead of
        // starting from its partial state.
        v.clearAnimation();
        // Travel is half the parent's height in pixels. For example, a 1000 px parent gives 500:
        // activating slides from +500 to 0 while fading from 0 to 1, and deactivating reverses
        // both.
        int yDelta = ((View)v.getParent()).getHeight()/2;
        TranslateAnimation transAnim = new TranslateAnimation(0, 0, activate ? yDelta : 0, activate ? 0 : yDelta);
        AlphaAnimation alphaAnim = new AlphaAnimation(activate ? 0 : 1, activate ? 1 : 0);

        // shareInterpolator is true, and the set's duration applies to both the slide and the
        // fade.
        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(transAnim);
        animSet.addAnimation(alphaAnim);
        animSet.setDuration(VERTICALITY_ANI_DURATION);
        if (listener != null) {
            animSet.setAnimationListener(listener);
        }
        // ZORDER_TOP draws the animating content above other content while the animation runs.
        animSet.setZAdjustment(Animation.ZORDER_TOP);
        v.startAnimation(animSet);
    }

    /**
     * Works like switchVerticalityAnimation, but the pixel distance and duration come from the
     * caller. There is no fade, and a running animation is not cleared first.
     */
    public static void switchVerticalityAnimationWithDelta(View v, int yDelta, boolean activate, int duration, AnimationListener listener) {
        TranslateAnimation transAnim = new TranslateAnimation(0 , 0, activate ? yDelta : 0, activate ? 0 : yDelta);

        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(transAnim);
        animSet.setDuration(duration);
        animSet.setZAdjustment(Animation.ZORDER_TOP);
        if (listener != null) {
            animSet.setAnimationListener(listener);
        }
        v.startAnimation(animSet);
    }

    public static void switchVerticalityAnimationWithDelta(View v, int yDelta, boolean activate, AnimationListener listener) {
        switchVerticalityAnimationWithDelta(v, yDelta, activate, VERTICALITY_ANI_DURATION, listener);
    }

    public static void switchVerticalityAnimation(View v, boolean activate) {
        switchVerticalityAnimation(v, activate, null);
    }

    public static void switchHorizontalityAnimation(View v, boolean activate, boolean reverse, AnimationListener listener) {
        // Travel is the full parent width, and reverse flips its sign. With a 720 px parent and no
        // reverse, activating slides from 720 to 0 (entering from the right) and deactivating
        // slides from 0 to -720 (leaving to the left).
        int xDelta = ((View)v.getParent()).getWidth();
        xDelta = reverse ? -xDelta : xDelta;
        TranslateAnimation transAnim = new TranslateAnimation( activate ? xDelta : 0,activate ? 0 : -xDelta, 0 , 0);

        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(transAnim);
        animSet.setDuration(HORIZONTALITY_ANI_DURATION);

        if (listener != null) {
            animSet.setAnimationListener(listener);
        }
        v.startAnimation(animSet);
    }

    public static void switchAlphaAnimation(View v, float fromAlpha, float toAlpha, int duration, AnimationListener listener) {
        Animation alphaAnim = new AlphaAnimation(fromAlpha, toAlpha);
        // The duration is set on both the alpha animation and the set, and the listener is
        // attached to the set.
        alphaAnim.setDuration(duration);

        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(alphaAnim);
        animSet.setDuration(duration);

        if (listener != null) {
            animSet.setAnimationListener(listener);
        }
        v.startAnimation(animSet);
    }
}
