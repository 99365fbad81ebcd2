/*
 * Wraps one fixed colour chain with the flag false and settings 8, 0.8, 0.04 and 0.9, read as hue,
 * saturation, brightness and contrast like the variant rows.
 */
package com.linecorp.b612.android.filter.oasis.filter.b612;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Lazy: soft, slightly warm colours.
 */
public class FilterOasisLazy extends FilterOasisGroup {
    public FilterOasisLazy(Context context) {
        super(FilterOasisColorAdjust.chain(false, 8f, 0.8f, 0.04f, 0.9f));
    }
}
