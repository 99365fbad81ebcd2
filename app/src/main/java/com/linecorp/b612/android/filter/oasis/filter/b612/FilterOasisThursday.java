/*
 * Builds one fixed colour chain with the first flag false, from -10, 0.9, 0.05 and 0.95 in the
 * hue, saturation, brightness, contrast order of the variant rows.
 */
package com.linecorp.b612.android.filter.oasis.filter.b612;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Aqua: light blue tones.
 */
public class FilterOasisThursday extends FilterOasisGroup {
    public FilterOasisThursday(Context context) {
        super(FilterOasisColorAdjust.chain(false, -10f, 0.9f, 0.05f, 0.95f));
    }
}
