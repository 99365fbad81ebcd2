/*
 * Wraps one fixed colour chain with the flag false and settings 25, 1.25, 0.0 and 1.1, read as
 * hue, saturation, brightness and contrast like the variant rows.
 */
package com.linecorp.b612.android.filter.oasis.filter.b612;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Maple: autumn reds and oranges.
 */
public class FilterOasisMaple extends FilterOasisGroup {
    public FilterOasisMaple(Context context) {
        super(FilterOasisColorAdjust.chain(false, 25f, 1.25f, 0.0f, 1.1f));
    }
}
