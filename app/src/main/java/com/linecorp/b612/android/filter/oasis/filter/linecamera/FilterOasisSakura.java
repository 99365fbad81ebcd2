/*
 * Builds the Sakura look as a group holding one colour-adjust chain.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Sakura: smoothed skin, light pink.
 */
public class FilterOasisSakura extends FilterOasisGroup {
    public FilterOasisSakura(Context context) {
        // Compared with Romance: hue 22 against 18, full saturation, a brighter 0.07 lift and
        // slightly lower contrast 0.95.
        super(FilterOasisColorAdjust.chain(true, 22f, 1.0f, 0.07f, 0.95f));
    }
}
