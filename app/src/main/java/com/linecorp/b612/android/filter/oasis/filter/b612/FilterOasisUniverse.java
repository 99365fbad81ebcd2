/*
 * Wraps one fixed colour chain: the flag is false, then -30, 1.2, -0.05 and 1.2, where the
 * brightness is negative, in the hue, saturation, brightness, contrast order of the variant
 * tables.
 */
package com.linecorp.b612.android.filter.oasis.filter.b612;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Universe: deep blue-violet tones.
 */
public class FilterOasisUniverse extends FilterOasisGroup {
    public FilterOasisUniverse(Context context) {
        super(FilterOasisColorAdjust.chain(false, -30f, 1.2f, -0.05f, 1.2f));
    }
}
