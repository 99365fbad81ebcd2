/*
 * Builds the Vintage look as a group holding one colour-adjust chain.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Vintage (retro): yellowed, faded colours with contrast.
 */
public class FilterOasisVintage extends FilterOasisGroup {
    public FilterOasisVintage(Context context) {
        // Saturation 0.55 fades colour while contrast 1.15 keeps shapes hard; hue 14 yellows it,
        // brightness unchanged.
        super(FilterOasisColorAdjust.chain(false, 14f, 0.55f, 0.0f, 1.15f));
    }
}
