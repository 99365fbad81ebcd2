package com.linecorp.b612.android.filter.oasis.filter;

import android.content.Context;

import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;
import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;

import java.util.ArrayList;

/**
 * The "original" look: the photo as it is, with only the skin smoothing that every portrait
 * filter applies on capable devices.
 */
public class FilterOasisOriginal extends FilterOasisGroup {
    public FilterOasisOriginal(Context context) {
        super(initFilters());
    }

    static ArrayList<GPUImageFilter> initFilters() {
        ArrayList<GPUImageFilter> filters = FilterOasisColorAdjust.smoothing(1);
        filters.add(new FilterOasisCopyFilter());
        return filters;
    }
}
