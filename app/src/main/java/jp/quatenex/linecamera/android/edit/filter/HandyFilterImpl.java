/*
 * Implements HandyFilter on top of a FilterOasisRenderer. The adjust methods turn any exception
 * into a null result. doFilterWithHolder returns its input unchanged when neither the filter nor
 * the Fx2 settings need work. Otherwise it may auto-level a copy and then renders through
 * runFilterEx. Each method except the flip times itself and logs the timing only in debug builds.
 */
package jp.quatenex.linecamera.android.edit.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.linecorp.b612.android.filter.oasis.FilterOasisParam;
import com.naver.labs.image.filter.ImageFilter;
import com.nhn.android.common.image.filter.FilterOasisRenderer;
import com.nhn.android.common.image.filter.FilterParam;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.linecamera.android.edit.fx.model.Fx2Model;

public class HandyFilterImpl implements HandyFilter {
	
	public static final LogObject LOG = new LogObject("HandyFilter");
	
	private FilterOasisRenderer filterRenderer;
	
	public HandyFilterImpl(FilterOasisRenderer filterRenderer) {
		this.filterRenderer = filterRenderer;
	}
	
	Bitmap runFilterEx(FilterParam filterParam) {
		// The lock is on the class, not the instance, so the static setFilterParam and the render
		// that follows cannot interleave with another call, even from a different instance.
		synchronized (HandyFilterImpl.class) {
			FilterOasisParam.setFilterParam(filterParam);
			return filterRenderer.applyFilter(filterParam.bitmap);
		}
	}
	
	@Override
	public Bitmap adjustBHST(Bitmap src, int brightness, int hue, int staturation, int transparency) {
		HandyProfiler profile = new HandyProfiler(LOG);
		try {
			// Any exception is logged and becomes a null result, so callers must check for null.
			return filterRenderer.applyBHSTFilter(src, brightness, hue, staturation, transparency);
		} catch (Exception e) {
			LOG.warn(e);
			return null;
		} finally {
			if (AppConfig.isDebug()) {
				String log = String.format("adjustBHST (%s, %d, %d, %d, %d)", BitmapEx.toString(src), brightness, hue, staturation, transparency);
				profile.tockWithInfo(log);
			}
		}
	}
	
	@Override
	public Bitmap doFilterWithHolder(Bitmap src, FilterTypeHolder filterTypeHolder, Fx2Model fx2Model) {
		HandyProfiler profile = new HandyProfiler(LOG);
		// Returns the very same bitmap object, so callers cannot assume they got a new bitmap.
		if (!filterTypeHolder.needToFilter() && !fx2Model.isEdited()) {
			return src;			
		}
        
		try {
			if (fx2Model.isAutoLevel() || fx2Model.isAutoWB()) {
				// Auto-level and white balance change pixels in place, so they work on a mutable
				// copy and the caller's bitmap stays untouched.
				src = src.copy(src.getConfig(), true);
				ImageFilter imageFilter = new ImageFilter();
				imageFilter.autoLevelAndWhiteBalance(src, fx2Model.isAutoLevel(), fx2Model.isAutoWB());
			}
			
			FilterParam filterParam = new FilterParam(filterTypeHolder, src, fx2Model);
			return runFilterEx(filterParam);
		} finally {
			if (AppConfig.isDebug()) {
				String log = String.format("doFilterWithParam (%s, %s, %s)", BitmapEx.toString(src), filterTypeHolder, fx2Model);
				profile.tockWithInfo(log);
			}
		}
	}
	
	@Override
	public Bitmap doHorizontalFlip(Bitmap src) {
		// The output is always ARGB_8888 and the same size as src, whatever config src has.
		Bitmap bmp = BitmapEx.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Matrix matrix = new Matrix();
        // Mirrors around the exact center; for width 101 the pivot is 50.5.
        matrix.preScale(-1, 1, src.getWidth() / 2f, src.getHeight() / 2f);
        canvas.drawBitmap(src, matrix, null);
        return bmp;
	}

	@Override
	public Bitmap adjustBlurAndBrightness(Bitmap src, int blur, int brightness) {
		HandyProfiler profile = new HandyProfiler(LOG);
		try {
			// Like adjustBHST, a failure is logged and returns null.
			return filterRenderer.applyBlurAndBrightnessFilter(src, blur, brightness);
		} catch (Exception e) {
			LOG.warn(e);
			return null;
		} finally {
			if (AppConfig.isDebug()) {
				String log = String.format("adjustBlurAndBrightness (%d, %d)", blur, brightness);
				profile.tockWithInfo(log);
			}
		}
	}
}
