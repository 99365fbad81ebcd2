/*
 * HandyFilter that does nothing: each method returns null without reading its inputs. INSTANCE is
 * one shared object, and callers must treat null as "no result", as they already do for
 * HandyFilterImpl's failures.
 */
package jp.quatenex.linecamera.android.edit.filter;

import android.graphics.Bitmap;

import jp.quatenex.linecamera.android.edit.fx.model.Fx2Model;

public class NullHandyFilterImpl implements HandyFilter {

	public static NullHandyFilterImpl INSTANCE = new NullHandyFilterImpl();
	
	@Override
	public Bitmap adjustBlurAndBrightness(Bitmap src, int blur, int brightness) {
		return null;
	}

	@Override
	public Bitmap doHorizontalFlip(Bitmap src) {
		return null;
	}

	@Override
	public Bitmap adjustBHST(Bitmap src, int brightness, int hue, int staturation, int transparency) {
		return null;
	}

	@Override
	public Bitmap doFilterWithHolder(Bitmap src, FilterTypeHolder filterTypeHolder, Fx2Model fx2Model) {
		return null;
	}
}
