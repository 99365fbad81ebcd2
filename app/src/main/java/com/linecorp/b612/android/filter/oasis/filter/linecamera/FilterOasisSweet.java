/*
 * Builds the Sweet look as a group holding one colour-adjust chain.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Sweet: smoothed skin, warm and bright.
 */
public class FilterOasisSweet extends FilterOasisGroup {
    public FilterOasisSweet(Context context) {
        // Smoothing flag true; hue 12 like Warm, saturation 1.1, brightness 0.06 and contrast 0.95
        // soften it.
        super(FilterOasisColorAdjust.chain(true, 12f, 1.1f, 0.06f, 0.95f));
    }
}
