package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Ruby: colours turned toward red, in two strengths picked by the random variant.
 */
public class FilterOasisRuby extends FilterOasisGroup {
    /** One row per random variant: hue, saturation, brightness, contrast. */
    static final float[][] VARIANTS = {
            {20f, 1.2f, 0f, 1.05f},
            {30f, 1.3f, -0.02f, 1.1f},
    };

    public FilterOasisRuby(Context context, int patternId) {
        super(FilterOasisColorAdjust.chain(false, FilterOasisColorAdjust.pick(VARIANTS, patternId)));
    }
}
