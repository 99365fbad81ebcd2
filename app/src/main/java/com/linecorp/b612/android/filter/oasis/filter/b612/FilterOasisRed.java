/*
 * Builds one fixed colour chain with the first flag false, from -5, 1.25, 0.0 and 1.1 in the hue,
 * saturation, brightness, contrast order of the variant rows.
 */
package com.linecorp.b612.android.filter.oasis.filter.b612;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Red: strong red tones.
 */
public class FilterOasisRed extends FilterOasisGroup {
    public FilterOasisRed(Context context) {
        super(FilterOasisColorAdjust.chain(false, -5f, 1.25f, 0.0f, 1.1f));
    }
}
