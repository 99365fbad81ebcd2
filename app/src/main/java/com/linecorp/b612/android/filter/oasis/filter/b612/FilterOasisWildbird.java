/*
 * Wraps one colour chain with the first flag true, as every smoothed-skin look sets it, then 5,
 * 0.9, 0.06 and 0.9 as hue, saturation, brightness and contrast.
 */
package com.linecorp.b612.android.filter.oasis.filter.b612;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Fluffy: smoothed skin, soft light colours.
 */
public class FilterOasisWildbird extends FilterOasisGroup {
    public FilterOasisWildbird(Context context) {
        super(FilterOasisColorAdjust.chain(true, 5f, 0.9f, 0.06f, 0.9f));
    }
}
