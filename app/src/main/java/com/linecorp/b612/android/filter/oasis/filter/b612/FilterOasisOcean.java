/*
 * Builds a single fixed colour chain with the first flag false and -18, 1.1, 0.0 and 1.05 in the
 * hue, saturation, brightness, contrast order of the variant rows.
 */
package com.linecorp.b612.android.filter.oasis.filter.b612;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Vintage (ocean): colours turned toward blue-green.
 */
public class FilterOasisOcean extends FilterOasisGroup {
    public FilterOasisOcean(Context context) {
        super(FilterOasisColorAdjust.chain(false, -18f, 1.1f, 0.0f, 1.05f));
    }
}
