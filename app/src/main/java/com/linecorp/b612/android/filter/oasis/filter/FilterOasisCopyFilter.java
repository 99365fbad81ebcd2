/*
 * Passes the input through unchanged, using the library's pass-through vertex and fragment
 * shaders.
 */
package com.linecorp.b612.android.filter.oasis.filter;

import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;

/**
 * Draws the input unchanged.
 */
public class FilterOasisCopyFilter extends GPUImageFilter {
    public FilterOasisCopyFilter() {
        super(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }
}
