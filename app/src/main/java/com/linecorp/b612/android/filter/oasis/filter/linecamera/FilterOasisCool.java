/*
 * Wraps one fixed colour chain: the flag is false, then -12, 1.0, 0.0 and 1.0 in the hue,
 * saturation, brightness, contrast order of the variant tables.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Cool: colours turned toward blue.
 */
public class FilterOasisCool extends FilterOasisGroup {
    public FilterOasisCool(Context context) {
        super(FilterOasisColorAdjust.chain(false, -12f, 1.0f, 0.0f, 1.0f));
    }
}
