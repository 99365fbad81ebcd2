package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Outline: grey with very hard contrast, leaving mainly the edges of shapes.
 */
public class FilterOasisOutline extends FilterOasisGroup {
    public FilterOasisOutline(Context context) {
        super(FilterOasisColorAdjust.chain(false, 0f, 0f, 0.1f, 2.5f));
    }
}
