package com.nhn.android.common.image.filter;

import android.graphics.Bitmap;

import jp.quatenex.linecamera.android.edit.filter.FilterTypeHolder;
import jp.quatenex.linecamera.android.edit.fx.model.Fx2Model;

/**
 * One photo filtering request: the filter choice with its adjustments, the photo, and the effect
 * (blur, vignette) settings.
 */
public class FilterParam {
    public final FilterTypeHolder filterTypeHolder;
    public final Bitmap bitmap;
    public final Fx2Model fx2Model;

    public FilterParam(FilterTypeHolder filterTypeHolder, Bitmap bitmap, Fx2Model fx2Model) {
        this.filterTypeHolder = filterTypeHolder;
        this.bitmap = bitmap;
        this.fx2Model = fx2Model;
    }
}
