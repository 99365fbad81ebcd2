package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Beam: bright, vivid colours. A pattern layer on top, turned by the random variant.
 */
public class FilterOasisBeam extends FilterOasisGroup {
    public FilterOasisBeam(Context context) {
        super(FilterOasisColorAdjust.chain(false, 0f, 1.2f, 0.06f, 1.1f, new FilterOasisPatternLayerFilter()));
    }
}
