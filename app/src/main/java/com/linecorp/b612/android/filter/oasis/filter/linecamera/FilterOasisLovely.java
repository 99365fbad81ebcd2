package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Lovely: smoothed skin, pink and bright. A pattern layer on top, turned by the random variant.
 */
public class FilterOasisLovely extends FilterOasisGroup {
    public FilterOasisLovely(Context context) {
        super(FilterOasisColorAdjust.chain(true, 15f, 1.05f, 0.06f, 1.0f, new FilterOasisPatternLayerFilter()));
    }
}
