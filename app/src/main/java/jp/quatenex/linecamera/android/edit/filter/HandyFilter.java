package jp.quatenex.linecamera.android.edit.filter;

import android.graphics.Bitmap;

import jp.quatenex.linecamera.android.edit.fx.model.Fx2Model;

/**
 * Runs a bitmap through the filter renderer on the caller's thread. Failures give null.
 */
public interface HandyFilter {
	Bitmap adjustBlurAndBrightness(Bitmap src, int blur, int brightness);

	Bitmap doHorizontalFlip(Bitmap src);

	Bitmap adjustBHST(Bitmap src, int brightness, int hue, int staturation, int transparency);

	Bitmap doFilterWithHolder(Bitmap src, FilterTypeHolder filterTypeHolder, Fx2Model fx2Model);
}
