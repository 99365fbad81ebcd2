/*
 * Wraps one fixed colour chain with the flag false and settings 0, 1.6, 0.0 and 1.8, read as hue,
 * saturation, brightness and contrast like the variant rows elsewhere.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Cartoon: flat, saturated colours with hard contrast.
 */
public class FilterOasisCartoon extends FilterOasisGroup {
    public FilterOasisCartoon(Context context) {
        super(FilterOasisColorAdjust.chain(false, 0f, 1.6f, 0.0f, 1.8f));
    }
}
