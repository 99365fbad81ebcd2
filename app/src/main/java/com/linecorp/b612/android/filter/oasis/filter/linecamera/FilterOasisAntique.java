/*
 * Wraps one fixed colour chain with the flag false and settings 8, 0.6, 0.02 and 1.1, read as hue,
 * saturation, brightness and contrast like the variant rows elsewhere.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Antique: faded, slightly yellowed colours.
 */
public class FilterOasisAntique extends FilterOasisGroup {
    public FilterOasisAntique(Context context) {
        super(FilterOasisColorAdjust.chain(false, 8f, 0.6f, 0.02f, 1.1f));
    }
}
