/*
 * Builds one fixed colour chain with the first flag false, from -15, 1.15, -0.02 and 1.05 in the
 * hue, saturation, brightness, contrast order of the variant rows.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Evergreen: deep greens.
 */
public class FilterOasisEvergreen extends FilterOasisGroup {
    public FilterOasisEvergreen(Context context) {
        super(FilterOasisColorAdjust.chain(false, -15f, 1.15f, -0.02f, 1.05f));
    }
}
