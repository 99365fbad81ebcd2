/*
 * Wraps one fixed colour chain: the first flag is false, then 0, 0.65, 0.05 and 0.9 in the hue,
 * saturation, brightness, contrast order of the variant rows.
 */
package com.linecorp.b612.android.filter.oasis.filter.b612;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Dry: pale, dry colours.
 */
public class FilterOasisInvisible extends FilterOasisGroup {
    public FilterOasisInvisible(Context context) {
        super(FilterOasisColorAdjust.chain(false, 0f, 0.65f, 0.05f, 0.9f));
    }
}
