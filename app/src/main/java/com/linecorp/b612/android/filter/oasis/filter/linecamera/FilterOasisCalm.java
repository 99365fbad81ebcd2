/*
 * Wraps one fixed colour chain: the flag is false, then -6, 0.75, 0.02 and 0.95 in the hue,
 * saturation, brightness, contrast order of the variant tables.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Calm: soft, muted colours.
 */
public class FilterOasisCalm extends FilterOasisGroup {
    public FilterOasisCalm(Context context) {
        super(FilterOasisColorAdjust.chain(false, -6f, 0.75f, 0.02f, 0.95f));
    }
}
