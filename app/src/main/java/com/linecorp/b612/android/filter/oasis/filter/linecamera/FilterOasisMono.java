/*
 * Builds the monochrome look as a group holding one colour-adjust chain.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Monochrome: grey levels only.
 */
public class FilterOasisMono extends FilterOasisGroup {
    public FilterOasisMono(Context context) {
        // Saturation 0 removes all colour; hue 0 and brightness 0 add no shift, and contrast stays
        // at 1.
        super(FilterOasisColorAdjust.chain(false, 0f, 0f, 0f, 1.0f));
    }
}
