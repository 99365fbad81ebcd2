/*
 * Builds the Romance look as a group holding one colour-adjust chain.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Romance: smoothed skin, soft pink.
 */
public class FilterOasisRomance extends FilterOasisGroup {
    public FilterOasisRomance(Context context) {
        // Leading true is shared with Sakura, Sweet, Tender and Whitecat; hue 18, saturation 0.9,
        // brightness 0.05, contrast 1.
        super(FilterOasisColorAdjust.chain(true, 18f, 0.9f, 0.05f, 1.0f));
    }
}
