package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;

import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;
import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;

import java.util.ArrayList;

/**
 * Party: the rainbow-mask and bokeh-bubble pattern filter; FilterOasisParam.patternId picks the
 * bubble layer and its rotation when it draws.
 */
public class FilterOasisParty extends FilterOasisGroup {

    public FilterOasisParty(Context context) {
        super(init(context));
    }

    static ArrayList<GPUImageFilter> init(Context context) {
        ArrayList<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
        filters.add(new FilterOasisPartyFilter());
        return filters;
    }
}
