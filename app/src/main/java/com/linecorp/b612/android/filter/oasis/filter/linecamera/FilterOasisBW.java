package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.FilterOasisParam;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Black and white with strong contrast, in two strengths picked by the random variant
 * (FilterOasisParam.patternId).
 */
public class FilterOasisBW extends FilterOasisGroup {
    /** One row per random variant: hue, saturation, brightness, contrast. */
    static final float[][] VARIANTS = {
            {0f, 0f, 0f, 1.4f},
            {0f, 0f, 0.05f, 1.8f},
    };

    public FilterOasisBW(Context context) {
        super(FilterOasisColorAdjust.chain(false, FilterOasisColorAdjust.pick(VARIANTS, FilterOasisParam.patternId)));
    }
}
