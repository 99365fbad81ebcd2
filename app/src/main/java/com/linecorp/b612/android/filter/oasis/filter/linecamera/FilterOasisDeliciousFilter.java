/*
 * A fixed three-step colour pass with no smoothing step and no parameters: saturation 1.3,
 * brightness 0.04 and contrast 1.15, listed in that order and handed to the group.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import com.linecorp.b612.android.filter.gpuimage.GPUImageBrightnessFilter;
import com.linecorp.b612.android.filter.gpuimage.GPUImageContrastFilter;
import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;
import com.linecorp.b612.android.filter.gpuimage.GPUImageSaturationFilter;
import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;

import java.util.ArrayList;

/**
 * Delicious (food): richer colours, a little brighter and more contrast.
 */
public class FilterOasisDeliciousFilter extends FilterOasisGroup {

    public FilterOasisDeliciousFilter() {
        super(initFilters());
    }

    /**
     * The method is static so that it can build the list inside the super(...) call, before any
     * instance field exists.
     */
    static ArrayList<GPUImageFilter> initFilters() {
        ArrayList<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
        filters.add(new GPUImageSaturationFilter(1.3f));
        filters.add(new GPUImageBrightnessFilter(0.04f));
        filters.add(new GPUImageContrastFilter(1.15f));
        return filters;
    }
}
