/*
 * Builds a filter group that first smooths the image with bilateral stages, only when the device
 * performance type is not 0, and then maps colors through a lookup table decoded from a raw
 * resource. The list is built in a static helper because the constructor must pass it directly to
 * the superclass call.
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

import java.util.ArrayList;

import jp.quatenex.linecamera.android.R;

public class FilterOasisBaby extends FilterOasisGroup {

	public FilterOasisBaby (Context context) {
		super(init(context));
	}

	static ArrayList<GPUImageFilter> init(Context context) {
		ArrayList<GPUImageFilter> groupFilters = new ArrayList<GPUImageFilter>();

		// bilateral
		if (FilterOasisParam.devicePerformanceType != 0) {
			// The shared spacing and distance parameters are each divided by their adjust factor,
			// and the returned stages go ahead of the lookup filter in the list.
			groupFilters.addAll(FilterOasisBilateralFilter.init(
					FilterOasisParam.bilateralTexelSpacing / FilterOasisParam.bilateralTexelSpacingAdjustFactor,
					FilterOasisParam.bilateralDistanceNormalize / FilterOasisParam.bilateralDistanceNormalizeAdjustFactor,
			1));
		}

        byte[] rgbaAry = OpenGlUtils.getColorByteArray(context.getResources().openRawResource(R.raw.baby));
		groupFilters.add(new GPUImageLookupFilter(BitmapFactory.decodeByteArray(rgbaAry, 0, rgbaAry.length)));

		return groupFilters;
	}
}
