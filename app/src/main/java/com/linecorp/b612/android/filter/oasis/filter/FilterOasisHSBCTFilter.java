/*
 * Builds a filter group that applies hue, saturation, brightness, contrast and opacity in that
 * order. A stage is added only when its argument differs from the value the code treats as a
 * no-op: 0 for hue, brightness and contrast, and 1 for saturation and opacity.
 */
package com.linecorp.b612.android.filter.oasis.filter;

import com.linecorp.b612.android.filter.gpuimage.GPUImageBrightnessFilter;
import com.linecorp.b612.android.filter.gpuimage.GPUImageContrastFilter;
import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;
import com.linecorp.b612.android.filter.gpuimage.GPUImageHueFilter;
import com.linecorp.b612.android.filter.gpuimage.GPUImageOpacityFilter;
import com.linecorp.b612.android.filter.gpuimage.GPUImageSaturationFilter;
import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;

import java.util.ArrayList;

public class FilterOasisHSBCTFilter extends FilterOasisGroup {

    public FilterOasisHSBCTFilter(float hue, float saturation, float brightness, float contrast, float transparent) {
        super(init(hue, saturation, brightness, contrast, transparent));
    }

    static ArrayList<GPUImageFilter> init(float hue, float saturation, float brightness, float contrast, float transparent) {
        ArrayList<GPUImageFilter> ret = new ArrayList<>();
        // These are exact float comparisons, so hue 0.0001 still adds a stage. The arguments (0,
        // 1, 0.2, 0, 1) produce only a brightness filter.
        if (hue != .0f) {
            GPUImageHueFilter hueFilter = new GPUImageHueFilter();
            hueFilter.setHue(hue);
            ret.add(hueFilter);
        }

        if (saturation != 1.f) {
            GPUImageSaturationFilter saturationFilter = new GPUImageSaturationFilter();
            saturationFilter.setSaturation(saturation);
            ret.add(saturationFilter);
        }

        if (brightness != .0f) {
            GPUImageBrightnessFilter brightnessFilter = new GPUImageBrightnessFilter();
            brightnessFilter.setBrightness(brightness);
            ret.add(brightnessFilter);
        }

        if (contrast != .0f) {
            GPUImageContrastFilter contrastFilter = new GPUImageContrastFilter();
            contrastFilter.setContrast(contrast);
            ret.add(contrastFilter);
        }

        if (transparent != 1.f) {
            GPUImageOpacityFilter opacityFilter = new GPUImageOpacityFilter();
            opacityFilter.setOpacity(transparent);
            ret.add(opacityFilter);
        }

        // When every stage is skipped, one plain GPUImageFilter is added so the group never gets
        // an empty list.
        if (ret.isEmpty()) {
            ret.add(new GPUImageFilter());
        }

        return ret;
    }
}
