/*
 * Wraps one colour chain with fixed settings: the flag is false, then -20, 0.8, 0.06 and 1.0 in
 * the hue, saturation, brightness, contrast order used by the variant tables.
 */
package com.linecorp.b612.android.filter.oasis.filter.b612;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Ice: cold, light colours.
 */
public class FilterOasisCeremony extends FilterOasisGroup {
    public FilterOasisCeremony(Context context) {
        super(FilterOasisColorAdjust.chain(false, -20f, 0.8f, 0.06f, 1.0f));
    }
}
