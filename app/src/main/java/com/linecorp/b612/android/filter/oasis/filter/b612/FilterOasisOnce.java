/*
 * Wraps one fixed colour chain: the flag is false, then 0, 0.2, 0.0 and 1.1 in the hue,
 * saturation, brightness, contrast order of the variant tables.
 */
package com.linecorp.b612.android.filter.oasis.filter.b612;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Grey: almost grey, a little contrast.
 */
public class FilterOasisOnce extends FilterOasisGroup {
    public FilterOasisOnce(Context context) {
        super(FilterOasisColorAdjust.chain(false, 0f, 0.2f, 0.0f, 1.1f));
    }
}
