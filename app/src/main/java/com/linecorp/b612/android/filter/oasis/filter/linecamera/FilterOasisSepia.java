/*
 * Builds the Sepia look as a group holding one colour-adjust chain.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Sepia: brown-toned near-monochrome.
 */
public class FilterOasisSepia extends FilterOasisGroup {
    public FilterOasisSepia(Context context) {
        // Saturation 0.25 leaves little colour, and hue 25, the largest hue of these filters,
        // tints what remains.
        super(FilterOasisColorAdjust.chain(false, 25f, 0.25f, 0.0f, 1.0f));
    }
}
