/*
 * Builds the Nostalgia look as a group holding one colour-adjust chain.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Nostalgia: warm, low-saturation colours.
 */
public class FilterOasisNostalgia extends FilterOasisGroup {
    public FilterOasisNostalgia(Context context) {
        // Hue 15 with saturation cut to 0.7 and contrast 0.95 gives warm, muted colours at
        // unchanged brightness.
        super(FilterOasisColorAdjust.chain(false, 15f, 0.7f, 0.0f, 0.95f));
    }
}
