/*
 * Builds the Tender look as a group holding one colour-adjust chain.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Tender: smoothed skin, soft colours.
 */
public class FilterOasisTender extends FilterOasisGroup {
    public FilterOasisTender(Context context) {
        // Smoothing flag true; the smallest hue turn of 5, saturation 0.85 and contrast 0.9 give
        // muted tones.
        super(FilterOasisColorAdjust.chain(true, 5f, 0.85f, 0.05f, 0.9f));
    }
}
