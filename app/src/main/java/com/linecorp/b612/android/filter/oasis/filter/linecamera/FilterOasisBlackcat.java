/*
 * Builds one fixed colour chain with the first flag false, from 0, 0.7, -0.08 and 1.25, where the
 * brightness is negative, in the hue, saturation, brightness, contrast order of the variant rows.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Blackcat: dark and contrasty.
 */
public class FilterOasisBlackcat extends FilterOasisGroup {
    public FilterOasisBlackcat(Context context) {
        super(FilterOasisColorAdjust.chain(false, 0f, 0.7f, -0.08f, 1.25f));
    }
}
