/*
 * Wraps one fixed colour chain with the flag false and settings 0, 1.15, 0.03 and 1.15, read as
 * hue, saturation, brightness and contrast like the variant rows.
 */
package com.linecorp.b612.android.filter.oasis.filter.b612;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Star: crisp, vivid colours.
 */
public class FilterOasisStar extends FilterOasisGroup {
    public FilterOasisStar(Context context) {
        super(FilterOasisColorAdjust.chain(false, 0f, 1.15f, 0.03f, 1.15f));
    }
}
