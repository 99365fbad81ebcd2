/*
 * Builds the Toy look as a group holding one colour-adjust chain.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

/**
 * Toy: saturated and contrasty, like a toy camera.
 */
public class FilterOasisToy extends FilterOasisGroup {
    public FilterOasisToy(Context context) {
        // Saturation 1.4 and contrast 1.3 are the strongest here; hue and brightness are left at
        // 0.
        super(FilterOasisColorAdjust.chain(false, 0f, 1.4f, 0.0f, 1.3f));
    }
}
