package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Snow: bright, cold and pale. A pattern layer on top, turned by the random variant.
 */
public class FilterOasisSnow extends FilterOasisGroup {
    public FilterOasisSnow(Context context) {
        super(FilterOasisColorAdjust.chain(false, -8f, 0.6f, 0.12f, 0.9f, new FilterOasisPatternLayerFilter()));
    }
}
