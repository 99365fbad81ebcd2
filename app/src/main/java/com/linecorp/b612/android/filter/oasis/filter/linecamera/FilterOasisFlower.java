package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Flower: warm, rosy colours. A pattern layer on top, turned by the random variant.
 */
public class FilterOasisFlower extends FilterOasisGroup {
    public FilterOasisFlower(Context context) {
        super(FilterOasisColorAdjust.chain(false, 10f, 1.15f, 0.04f, 1.0f, new FilterOasisPatternLayerFilter()));
    }
}
