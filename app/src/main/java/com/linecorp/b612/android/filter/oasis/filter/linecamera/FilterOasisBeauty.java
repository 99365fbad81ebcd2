/*
 * Builds a filter group that starts with optional bilateral smoothing and ends with a
 * FilterOasisBeautyFilter stage. The smoothing is added only when the device performance type is
 * not 0, using the same adjusted parameters as the other builders here.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;
import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.FilterOasisParam;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisBilateralFilter;

import java.util.ArrayList;

public class FilterOasisBeauty extends FilterOasisGroup {

	public FilterOasisBeauty (Context context) {
		super(init(context));
	}

	static ArrayList<GPUImageFilter> init(Context context) {
		ArrayList<GPUImageFilter> groupFilters = new ArrayList<GPUImageFilter>();

		// bilateral
		if (FilterOasisParam.devicePerformanceType != 0) {
			groupFilters.addAll(FilterOasisBilateralFilter.init(
					FilterOasisParam.bilateralTexelSpacing / FilterOasisParam.bilateralTexelSpacingAdjustFactor,
					FilterOasisParam.bilateralDistanceNormalize / FilterOasisParam.bilateralDistanceNormalizeAdjustFactor,
					1
			));
		}
		
		// Added after any bilateral stages, so with a performance type of 0 the group holds only
		// this filter.
		groupFilters.add(new FilterOasisBeautyFilter());
		return groupFilters;
	}
}
