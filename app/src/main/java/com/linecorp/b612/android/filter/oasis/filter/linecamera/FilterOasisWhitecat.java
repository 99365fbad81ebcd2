/*
 * Builds the Whitecat look as a group holding one colour-adjust chain.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Whitecat: smoothed skin, bright and light.
 */
public class FilterOasisWhitecat extends FilterOasisGroup {
    public FilterOasisWhitecat(Context context) {
        // Smoothing flag true, no hue turn; brightness 0.1 is the largest lift here, with
        // saturation 0.85.
        super(FilterOasisColorAdjust.chain(true, 0f, 0.85f, 0.1f, 0.95f));
    }
}
