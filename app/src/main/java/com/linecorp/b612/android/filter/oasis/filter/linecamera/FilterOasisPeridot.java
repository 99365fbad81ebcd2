/*
 * Builds a group holding a single color lookup filter, whose table bitmap is decoded from one of
 * two raw resources chosen by an index.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;
import com.linecorp.b612.android.filter.gpuimage.GPUImageLookupFilter;
import com.linecorp.b612.android.filter.gpuimage.OpenGlUtils;
import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;

import java.util.ArrayList;

import jp.quatenex.linecamera.android.R;

public class FilterOasisPeridot extends FilterOasisGroup {

	public FilterOasisPeridot (Context context, int peridotIndex) {
		super(init(context, peridotIndex));
	}

	static ArrayList<GPUImageFilter> init(Context context, int peridotIndex) {
		ArrayList<GPUImageFilter> groupFilters = new ArrayList<GPUImageFilter>();
		// Index 0 selects the first table and 1 the second. Any other value, such as 2 or -1,
		// matches neither branch, and the group is built with an empty filter list.
		if (peridotIndex == 0) {
            byte[] rgbaAry = OpenGlUtils.getColorByteArray(context.getResources().openRawResource(R.raw.peridot1));
			groupFilters.add(new GPUImageLookupFilter(BitmapFactory.decodeByteArray(rgbaAry, 0, rgbaAry.length)));
		} else if (peridotIndex == 1) {
            byte[] rgbaAry = OpenGlUtils.getColorByteArray(context.getResources().openRawResource(R.raw.peridot2));
			groupFilters.add(new GPUImageLookupFilter(BitmapFactory.decodeByteArray(rgbaAry, 0, rgbaAry.length)));
		}

		return groupFilters;
	}
}
