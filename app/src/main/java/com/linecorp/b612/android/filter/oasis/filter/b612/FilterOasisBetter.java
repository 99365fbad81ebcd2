/*
 * Builds one fixed colour chain. The first flag is true here, as in every look described as
 * smoothed skin, followed by 0, 1.05, 0.03 and 1.05 in the order used by the variant rows.
 */
package com.linecorp.b612.android.filter.oasis.filter.b612;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Natural: smoothed skin, a touch clearer.
 */
public class FilterOasisBetter extends FilterOasisGroup {
    public FilterOasisBetter(Context context) {
        super(FilterOasisColorAdjust.chain(true, 0f, 1.05f, 0.03f, 1.05f));
    }
}
