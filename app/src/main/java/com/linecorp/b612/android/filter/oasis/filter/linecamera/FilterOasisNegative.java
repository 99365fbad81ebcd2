/*
 * Builds the negative look as a group holding one colour-adjust chain.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Negative: each channel inverted (contrast -1 maps c to 1 - c).
 */
public class FilterOasisNegative extends FilterOasisGroup {
    public FilterOasisNegative(Context context) {
        // Only contrast leaves neutral: with saturation 1 and hue and brightness 0, the -1 alone
        // flips each channel, e.g. 0.2 becomes 0.8.
        super(FilterOasisColorAdjust.chain(false, 0f, 1.0f, 0f, -1.0f));
    }
}
