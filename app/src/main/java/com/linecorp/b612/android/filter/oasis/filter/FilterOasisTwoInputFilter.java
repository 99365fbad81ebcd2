package com.linecorp.b612.android.filter.oasis.filter;

import com.linecorp.b612.android.filter.gpuimage.GPUImageTwoInputFilter;

/**
 * Two-input filter whose second texture is set directly (filterSourceTexture2) by the group that
 * owns it, usually the output of an earlier pass.
 */
public class FilterOasisTwoInputFilter extends GPUImageTwoInputFilter {
    public FilterOasisTwoInputFilter(String fragmentShader) {
        super(fragmentShader);
    }

    public FilterOasisTwoInputFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    /** The second texture belongs to the pass that made it, so it is not deleted here. */
    @Override
    public void onDestroy() {
    }
}
