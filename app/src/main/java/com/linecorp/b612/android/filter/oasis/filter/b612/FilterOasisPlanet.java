/*
 * Wraps one fixed colour chain with the flag false and settings 0, 1.1, 0.08 and 1.0, read as hue,
 * saturation, brightness and contrast like the variant rows.
 */
package com.linecorp.b612.android.filter.oasis.filter.b612;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Daylight: bright and clear.
 */
public class FilterOasisPlanet extends FilterOasisGroup {
    public FilterOasisPlanet(Context context) {
        super(FilterOasisColorAdjust.chain(false, 0f, 1.1f, 0.08f, 1.0f));
    }
}
