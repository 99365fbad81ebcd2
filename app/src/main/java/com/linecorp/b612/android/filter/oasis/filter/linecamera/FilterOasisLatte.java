/*
 * Wraps one fixed colour chain: the flag is false, then 12, 0.6, 0.05 and 0.9 in the hue,
 * saturation, brightness, contrast order used by the variant tables.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Latte: creamy, low-contrast browns.
 */
public class FilterOasisLatte extends FilterOasisGroup {
    public FilterOasisLatte(Context context) {
        super(FilterOasisColorAdjust.chain(false, 12f, 0.6f, 0.05f, 0.9f));
    }
}
