/*
 * Builds the Sunrise look as a group holding one colour-adjust chain.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Sunrise: warm morning light.
 */
public class FilterOasisSunrise2 extends FilterOasisGroup {
    public FilterOasisSunrise2(Context context) {
        // Hue 12, saturation 1.15, a 0.04 lift and contrast 1.05 give slightly richer, brighter
        // colours.
        super(FilterOasisColorAdjust.chain(false, 12f, 1.15f, 0.04f, 1.05f));
    }
}
