/*
 * Builds the Memory look as a group holding one colour-adjust chain.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Memory: pale, faded colours.
 */
public class FilterOasisMemory extends FilterOasisGroup {
    public FilterOasisMemory(Context context) {
        // Numbers follow the hue, saturation, brightness, contrast order of
        // FilterOasisRuby.VARIANTS: half saturation, a 0.04 lift and contrast 0.9.
        super(FilterOasisColorAdjust.chain(false, 10f, 0.5f, 0.04f, 0.9f));
    }
}
