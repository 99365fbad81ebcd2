package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;
import com.linecorp.b612.android.filter.gpuimage.GPUImageLookupFilter;
import com.linecorp.b612.android.filter.gpuimage.OpenGlUtils;
import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;

import java.util.ArrayList;

import jp.quatenex.linecamera.android.R;

public class FilterOasisSapphier extends FilterOasisGroup {

    public FilterOasisSapphier(Context context, int texId) {
        super(init(context, texId));
    }

    /**
     * Here texId selects a lookup table, not a texture. 0 and 1 choose the two sapphire tables.
     * Any other value returns an empty list.
     */
    static ArrayList<GPUImageFilter> init(Context context, int texId ){
        ArrayList<GPUImageFilter> filterList = new ArrayList<>();

        if(texId==0){
            byte[] colorArr = OpenGlUtils.getColorByteArray(context.getResources().openRawResource(R.raw.sapphire1));
            filterList.add(new GPUImageLookupFilter(BitmapFactory.decodeByteArray(colorArr, 0, colorArr.length)));
        }else if(texId==1){
            byte[] colorArr = OpenGlUtils.getColorByteArray(context.getResources().openRawResource(R.raw.sapphire2));
            filterList.add(new GPUImageLookupFilter(BitmapFactory.decodeByteArray(colorArr, 0, colorArr.length)));
        }

        return filterList;
    }

}
