/*
 * Builds one colour chain with the first flag true, as in every look described as smoothed skin,
 * then 0, 1.05, 0.05 and 1.05 as hue, saturation, brightness and contrast.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Clear: smoothed skin, a little brighter.
 */
public class FilterOasisClear extends FilterOasisGroup {
    public FilterOasisClear(Context context) {
        super(FilterOasisColorAdjust.chain(true, 0f, 1.05f, 0.05f, 1.05f));
    }
}
