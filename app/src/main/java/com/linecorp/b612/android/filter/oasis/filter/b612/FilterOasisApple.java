package com.linecorp.b612.android.filter.oasis.filter.b612;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Apple: fresh, saturated colours, in three variants picked by the random variant.
 */
public class FilterOasisApple extends FilterOasisGroup {
    /** One row per random variant: hue, saturation, brightness, contrast. */
    static final float[][] VARIANTS = {
            {-10f, 1.2f, 0.02f, 1.05f},
            {0f, 1.3f, 0.0f, 1.1f},
            {10f, 1.2f, 0.02f, 1.05f},
    };

    public FilterOasisApple(Context context, int patternId) {
        super(FilterOasisColorAdjust.chain(false, FilterOasisColorAdjust.pick(VARIANTS, patternId)));
    }
}
