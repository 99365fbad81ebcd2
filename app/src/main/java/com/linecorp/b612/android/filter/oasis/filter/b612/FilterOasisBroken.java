/*
 * Builds a single fixed colour chain with the first flag false, from 40, 1.3, 0.0 and 1.4, read in
 * the hue, saturation, brightness, contrast order of the variant rows.
 */
package com.linecorp.b612.android.filter.oasis.filter.b612;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Broken: strongly shifted colours.
 */
public class FilterOasisBroken extends FilterOasisGroup {
    public FilterOasisBroken(Context context) {
        super(FilterOasisColorAdjust.chain(false, 40f, 1.3f, 0.0f, 1.4f));
    }
}
