/*
 * Wraps one colour chain with the first flag true, as every smoothed-skin look sets it, then 20,
 * 1.05, 0.08 and 0.95 as hue, saturation, brightness and contrast.
 */
package com.linecorp.b612.android.filter.oasis.filter.b612;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Fairy tale: smoothed skin, soft dreamy pink.
 */
public class FilterOasisFairyTale extends FilterOasisGroup {
    public FilterOasisFairyTale(Context context) {
        super(FilterOasisColorAdjust.chain(true, 20f, 1.05f, 0.08f, 0.95f));
    }
}
