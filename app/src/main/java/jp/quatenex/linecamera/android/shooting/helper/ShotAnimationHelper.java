/*
 * Plays the shutter flash by finding the mask view through the given finder, making it visible and
 * fading its alpha from 1 to 0 over FLASH_DURATION milliseconds.
 */
package jp.quatenex.linecamera.android.shooting.helper;

import android.animation.ObjectAnimator;
import android.view.View;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.ViewFindableById;

/**
 * The shutter flash: the mask over the preview blinks in and fades out.
 */
public class ShotAnimationHelper {
    static final int FLASH_DURATION = 150;

    private final ViewFindableById vf;

    public ShotAnimationHelper(ViewFindableById vf) {
        this.vf = vf;
    }

    public void runFlashedAnimation() {
        View mask = vf.findViewById(R.id.alpha_mask_surface);
        // Without a mask view in the layout, no flash is played.
        if (mask == null) {
            return;
        }
        mask.setVisibility(View.VISIBLE);
        ObjectAnimator.ofFloat(mask, "alpha", 1f, 0f).setDuration(FLASH_DURATION).start();
    }
}
