/*
 * Produces a finished bitmap from a photo. combineImage first calls clearQueueAndWaitUntilIdle on
 * the filter handler. combineBeauty then applies the beauty effect, but only when
 * beautyCtl.isReal() is true. combineImageSimply copies that result into a mutable ARGB_8888
 * bitmap for filterCtl to draw on. A null input, or an OutOfMemoryError during the beauty step,
 * makes combineImage return null.
 */
package jp.quatenex.linecamera.android.edit.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.linecamera.android.edit.beauty.BeautyCtrl;
import jp.quatenex.linecamera.android.edit.controller.CombinableFilterCtrl;
import jp.quatenex.linecamera.android.edit.filter.FilterHandler;

public class BeautyPhotoUtil {
	private static final LogObject LOG = new LogObject("njapp");
	private CombinableFilterCtrl filterCtl;
	private FilterHandler filterHandler;
	private BeautyCtrl beautyCtl;
	
	public BeautyPhotoUtil(CombinableFilterCtrl filterCtl, BeautyCtrl beautyCtl, FilterHandler filterHandler) {
		super();
		this.filterCtl = filterCtl;
		this.beautyCtl = beautyCtl;
		this.filterHandler = filterHandler;
	}
	
	public Bitmap combineImage(Bitmap photoBitmap) {
		filterHandler.clearQueueAndWaitUntilIdle();
		return combineImageSimply(photoBitmap);
	}
	
	private Bitmap combineImageSimply(Bitmap photoBitmap) {
		Bitmap tempBitmap = null;
		Bitmap rotatedBitmap = null;
		if (photoBitmap != null) {
			tempBitmap = photoBitmap;
			tempBitmap = combineBeauty(tempBitmap);
			if (tempBitmap != null) {
				// The filter draws on this fresh copy, so the caller gets a separate bitmap from
				// the one combineBeauty returned.
				rotatedBitmap = tempBitmap.copy(Bitmap.Config.ARGB_8888, true);
				Canvas canvas = new Canvas();
				canvas.setBitmap(rotatedBitmap);
				filterCtl.applyFilter(canvas, rotatedBitmap);
			}
		}
		return rotatedBitmap;
	}

	private Bitmap combineBeauty(Bitmap tempBitmap) {
		if (tempBitmap != null) {
			if (beautyCtl.isReal()) {
				try {
					if (!tempBitmap.isMutable()) {
						Bitmap copied = tempBitmap.copy(Bitmap.Config.ARGB_8888, true);
						// An immutable input is recycled once it has been copied, so callers must
						// not use that input again after this call.
						tempBitmap.recycle();
 						tempBitmap = copied;
					}
					
					Canvas canvas = new Canvas();
					canvas.setBitmap(tempBitmap);
					beautyCtl.applyFilter(canvas, tempBitmap, 0);
				} catch (OutOfMemoryError e) {
					LOG.warn(e);
					return null;
				}
			}
		}
		return tempBitmap;
	}
	
}
