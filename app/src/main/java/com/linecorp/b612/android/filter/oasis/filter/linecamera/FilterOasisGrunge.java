package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Grunge: washed out and contrasty. A pattern layer on top, turned by the random variant.
 */
public class FilterOasisGrunge extends FilterOasisGroup {
    public FilterOasisGrunge(Context context) {
        super(FilterOasisColorAdjust.chain(false, 5f, 0.5f, -0.05f, 1.3f, new FilterOasisPatternLayerFilter()));
    }
}
