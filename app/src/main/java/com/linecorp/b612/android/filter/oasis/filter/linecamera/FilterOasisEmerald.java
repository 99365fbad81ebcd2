/*
 * Wraps one fixed colour chain with the flag false and settings -25, 1.1, 0.0 and 1.05, read as
 * hue, saturation, brightness and contrast like the variant rows elsewhere.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Emerald: colours turned toward green.
 */
public class FilterOasisEmerald extends FilterOasisGroup {
    public FilterOasisEmerald(Context context) {
        super(FilterOasisColorAdjust.chain(false, -25f, 1.1f, 0.0f, 1.05f));
    }
}
