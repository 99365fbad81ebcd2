package com.linecorp.b612.android.filter.oasis.filter;

import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;
import com.linecorp.b612.android.filter.oasis.FilterOasisParam;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Builds the passes of the colour-adjustment filters: optional skin smoothing, then hue,
 * saturation, brightness and contrast (as FilterOasisHSBCTFilter takes them), then any extra
 * passes.
 */
public final class FilterOasisColorAdjust {

    private FilterOasisColorAdjust() {
    }

    /** The skin-smoothing passes that portrait filters start with; none on slow devices. */
    public static ArrayList<GPUImageFilter> smoothing(int quality) {
        ArrayList<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
        if (quality > 0 && FilterOasisParam.devicePerformanceType != 0) {
            filters.addAll(FilterOasisBilateralFilter.init(
                    FilterOasisParam.bilateralTexelSpacing / FilterOasisParam.bilateralTexelSpacingAdjustFactor,
                    FilterOasisParam.bilateralDistanceNormalize / FilterOasisParam.bilateralDistanceNormalizeAdjustFactor,
                    quality));
        }
        return filters;
    }

    public static ArrayList<GPUImageFilter> chain(boolean smooth, float hue, float saturation, float brightness,
                                                  float contrast, GPUImageFilter... after) {
        ArrayList<GPUImageFilter> filters = smoothing(smooth ? 1 : 0);
        filters.add(new FilterOasisHSBCTFilter(hue, saturation, brightness, contrast, 1.0f));
        filters.addAll(Arrays.asList(after));
        return filters;
    }

    /** The same with the adjustment given as {hue, saturation, brightness, contrast}. */
    public static ArrayList<GPUImageFilter> chain(boolean smooth, float[] adjust) {
        return chain(smooth, adjust[0], adjust[1], adjust[2], adjust[3]);
    }

    /** The row of a random variant, wrapping around; a negative variant counts from the end. */
    public static float[] pick(float[][] variants, int variant) {
        return variants[Math.floorMod(variant, variants.length)];
    }
}
