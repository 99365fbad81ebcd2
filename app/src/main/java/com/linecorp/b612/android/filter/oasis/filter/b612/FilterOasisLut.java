/*
 * Builds a filter group from a builder: a skin-smoothing list from
 * FilterOasisColorAdjust.smoothing, followed by a colour lookup filter whose table image comes
 * from a raw resource. Context and rawResId must be set on the builder before the constructor
 * runs, because init reads the resource at once.
 */
package com.linecorp.b612.android.filter.oasis.filter.b612;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;
import com.linecorp.b612.android.filter.gpuimage.GPUImageLookupFilter;
import com.linecorp.b612.android.filter.gpuimage.OpenGlUtils;
import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisColorAdjust;

import java.util.ArrayList;

/**
 * A colour table filter: optional skin smoothing, then the lookup table read from a raw resource.
 */
public class FilterOasisLut extends FilterOasisGroup {

    public FilterOasisLut(Builder builder) {
        super(init(builder));
    }

    /**
     * bilateral is the smoothing quality: unset means one step on capable devices, 0 means none.
     */
    static ArrayList<GPUImageFilter> init(Builder builder) {
        // A null bilateral, meaning it was never set, becomes 1, so smoothing stays on unless
        // bilateral(0) is called explicitly.
        ArrayList<GPUImageFilter> filters = FilterOasisColorAdjust.smoothing(
                builder.bilateral == null ? 1 : builder.bilateral);
        // The bytes read from the raw resource are decoded as an image by BitmapFactory and given
        // to the lookup filter as its table.
        byte[] rgbaAry = OpenGlUtils.getColorByteArray(builder.context.getResources().openRawResource(builder.rawResId));
        filters.add(new GPUImageLookupFilter(BitmapFactory.decodeByteArray(rgbaAry, 0, rgbaAry.length)));
        return filters;
    }

    public static class Builder {
        Context context;
        int rawResId;
        Integer bilateral;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder rawResId(int rawResId) {
            this.rawResId = rawResId;
            return this;
        }

        public Builder bilateral(int bilateral) {
            this.bilateral = bilateral;
            return this;
        }
    }
}
