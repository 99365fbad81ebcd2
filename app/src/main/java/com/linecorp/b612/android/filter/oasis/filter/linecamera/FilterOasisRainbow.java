/*
 * Builds the filter list for a rainbow look and passes it to FilterOasisGroup through the
 * constructor. init adds filters in this order: bilateral smoothing filters, but only when
 * FilterOasisParam.devicePerformanceType is not 0; then a color lookup filter built from the
 * rainbow raw resource; then a screen blend filter fed with texId.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;
import com.linecorp.b612.android.filter.gpuimage.GPUImageLookupFilter;
import com.linecorp.b612.android.filter.gpuimage.OpenGlUtils;
import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.FilterOasisParam;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisBilateralFilter;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisScreenBlendFilter;

import java.util.ArrayList;

import jp.quatenex.linecamera.android.R;

public class FilterOasisRainbow extends FilterOasisGroup {

    public FilterOasisRainbow(Context context, int texId) {
        super(init(context, texId));
    }

    static ArrayList<GPUImageFilter> init(Context context, int texId){

        ArrayList<GPUImageFilter> filterList = new ArrayList<>();

        // Smoothing is skipped when devicePerformanceType is 0. The spacing and distance values
        // are the shared FilterOasisParam settings, each divided by its adjust factor, and quality
        // is fixed at 1.
        if(FilterOasisParam.devicePerformanceType!=0){

            int bilateralQuality = 1;
            filterList.addAll(FilterOasisBilateralFilter.init(FilterOasisParam.bilateralTexelSpacing/FilterOasisParam.bilateralTexelSpacingAdjustFactor,
                    FilterOasisParam.bilateralDistanceNormalize/FilterOasisParam.bilateralDistanceNormalizeAdjustFactor,
                    bilateralQuality));
        }

        // The raw resource bytes are decoded into a Bitmap, and that Bitmap becomes the lookup
        // table.
        byte[] colorArr = OpenGlUtils.getColorByteArray(context.getResources().openRawResource(R.raw.rainbow));
        filterList.add(new GPUImageLookupFilter(BitmapFactory.decodeByteArray(colorArr, 0, colorArr.length)));
        filterList.add(new FilterOasisScreenBlendFilter(texId));

        return filterList;
    }

}
