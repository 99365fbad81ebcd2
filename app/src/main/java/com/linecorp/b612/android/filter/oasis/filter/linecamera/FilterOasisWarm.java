/*
 * Builds the Warm look as a group holding one colour-adjust chain.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Warm: colours turned toward orange.
 */
public class FilterOasisWarm extends FilterOasisGroup {
    public FilterOasisWarm(Context context) {
        // Only hue moves, by 12; saturation 1, brightness 0 and contrast 1 stay neutral.
        super(FilterOasisColorAdjust.chain(false, 12f, 1.0f, 0.0f, 1.0f));
    }
}
