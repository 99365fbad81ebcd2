/*
 * Builds the Sunset look as a group holding one colour-adjust chain.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Sunset: deep orange evening light.
 */
public class FilterOasisSunset2 extends FilterOasisGroup {
    public FilterOasisSunset2(Context context) {
        // Against Sunrise2: hue 20, saturation 1.2, brightness lowered by 0.03 and contrast 1.1,
        // so deeper and darker.
        super(FilterOasisColorAdjust.chain(false, 20f, 1.2f, -0.03f, 1.1f));
    }
}
