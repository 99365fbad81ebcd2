/*
 * Wraps one colour chain with the first flag true, as every smoothed-skin look sets it, then 6,
 * 1.1, 0.03 and 1.05 as hue, saturation, brightness and contrast.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Healthy: smoothed skin with warm colour.
 */
public class FilterOasisHealthy extends FilterOasisGroup {
    public FilterOasisHealthy(Context context) {
        super(FilterOasisColorAdjust.chain(true, 6f, 1.1f, 0.03f, 1.05f));
    }
}
