package com.linecorp.b612.android.filter.oasis.filter.live;

import com.linecorp.b612.android.filter.oasis.filter.effectFilter.FilterOasisEffectFilter;
import com.linecorp.b612.android.filter.oasis.filter.effectFilter.FilterOasisLegStretchFilter;

/**
 * Stickers drawn by a filter of the app instead of images; a sticker item names one by its
 * resourceName.
 */
public enum BuiltInSticker {
    LEG_STRETCH(FilterOasisLegStretchFilter.class);

    public final Class<? extends FilterOasisEffectFilter> cls;

    BuiltInSticker(Class<? extends FilterOasisEffectFilter> cls) {
        this.cls = cls;
    }
}
