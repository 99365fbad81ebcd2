package com.linecorp.b612.android.filter.oasis.filter.effectFilter;

import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;

/**
 * A whole-frame effect that a sticker brings with it (a built-in sticker). NULL draws nothing
 * extra.
 */
public class FilterOasisEffectFilter extends GPUImageFilter {
    public static final FilterOasisEffectFilter NULL = new FilterOasisEffectFilter() {
        @Override
        public boolean needToDraw() {
            return false;
        }
    };

    public FilterOasisEffectFilter() {
        super(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public FilterOasisEffectFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }
}
