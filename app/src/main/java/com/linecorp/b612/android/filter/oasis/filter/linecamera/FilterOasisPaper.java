package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Paper: light, low-contrast colours. A pattern layer on top, turned by the random variant.
 */
public class FilterOasisPaper extends FilterOasisGroup {
    public FilterOasisPaper(Context context) {
        super(FilterOasisColorAdjust.chain(false, 0f, 0.4f, 0.08f, 0.85f, new FilterOasisPatternLayerFilter()));
    }
}
