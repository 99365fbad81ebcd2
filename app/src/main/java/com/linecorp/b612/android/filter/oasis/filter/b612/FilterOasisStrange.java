package com.linecorp.b612.android.filter.oasis.filter.b612;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Dreamy: hue turned by 60 to 240 degrees; variant 9..12 picks the row (wrapping around).
 */
public class FilterOasisStrange extends FilterOasisGroup {
    /** One row per random variant: hue, saturation, brightness, contrast. */
    static final float[][] VARIANTS = {
            {60f, 1.2f, 0f, 1.1f},
            {120f, 1.2f, 0f, 1.1f},
            {180f, 1.2f, 0f, 1.1f},
            {240f, 1.2f, 0f, 1.1f},
    };

    public FilterOasisStrange(Context context, int variant) {
        super(FilterOasisColorAdjust.chain(false, FilterOasisColorAdjust.pick(VARIANTS, variant)));
    }
}
