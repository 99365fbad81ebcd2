/*
 * Wraps one colour chain with the first flag true, as every smoothed-skin look sets it, then 15,
 * 1.1, 0.04 and 1.0 as hue, saturation, brightness and contrast.
 */
package com.linecorp.b612.android.filter.oasis.filter.b612;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Rose: smoothed skin, rosy colours.
 */
public class FilterOasisRose extends FilterOasisGroup {
    public FilterOasisRose(Context context) {
        super(FilterOasisColorAdjust.chain(true, 15f, 1.1f, 0.04f, 1.0f));
    }
}
