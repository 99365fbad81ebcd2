/*
 * Builds the final cropped image in the background: the source bitmap is clipped to a shape, an
 * optional border is added, and the result is written to an output file. It acts as the
 * BitmapPopulatable for a BorderPopulator, supplying canvas size and path offset, so the shape
 * mask, border and composed image all share one enlarged canvas. In run, a progress task computes
 * the paths and mask, draws the border, composes, releases the populator's bitmaps, trims, saves
 * and releases. It then either runs the post action or shows a warning toast chosen from the
 * exception type.
 */
package jp.quatenex.linecamera.android.crop.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.ImageDownloaderHelper;
import jp.quatenex.common.android.utils.exception.OutOfMemoryException;
import jp.quatenex.common.android.utils.helper.BitmapHelper;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.common.bitmap.loader.BitmapLoader;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.BitmapReplacable;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.common.model.PatternStyle;
import jp.quatenex.linecamera.android.crop.resource.ShapeItem;

public class BorderImageBuilder implements Runnable, BitmapReplacable, BitmapPopulatable {
	final static LogObject LOG = new LogObject("njapp");
	/**
	 * Shape whose outline is given 7.5 times the border width of extra canvas instead of 5 times.
	 */
	final static String SHAPE_NAME_WITH_BROAD_OUTLINE = "camera_crop_shape14_01";
	
	private Context context;
	private ShapeItem shapeItem;
	private Bitmap srcBitmap;
	private PatternStyle borderStyle;
	private int borderWidth;
	private Bitmap composedBitmap;
	private Uri outputUri;
	private Runnable postAction;
	private BorderPopulator populator;

	public BorderImageBuilder(Context context, Bitmap bitmap, ShapeItem shapeItem, PatternStyle borderStyle, 
			int borderWidth, float displayScale, Uri outputUri, Runnable action) {
		this.context = context;
		this.shapeItem = shapeItem;
		this.outputUri = outputUri;
		this.srcBitmap = bitmap;
		this.borderStyle = borderStyle;
		// Border width is converted out of display scale and truncated, e.g. 12 at scale 1.5 gives
		// 8.
		this.borderWidth = (int)(borderWidth / displayScale);
		// When the style yields no paint there is no border, and a zero width also shrinks the
		// canvas margin to nothing.
		if (this.borderStyle.getPaint(1.0f, this) == null) {
			this.borderWidth = 0;
		}
		this.postAction = action;
		
		this.populator = new BorderPopulator(this, context);
		// The populator fits the shape paths to this bitmap's size, so it must be set before
		// populate runs.
		this.populator.setBitmap(bitmap);
		LOG.debug(String.format("BorderImageBuilder (%s, %d)", BitmapEx.toString(bitmap), borderWidth));
	}

	@Override
	public void run() {
		SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(context, new HandyAsyncCommandEx() {
			@Override
			public void onResult(boolean result, Exception e) {
				if (!result) {
					showError(e);
				} else {
					postAction.run();
				}
			}

			@Override
			public boolean executeExceptionSafely() throws Exception {
				HandyProfiler profiler = new HandyProfiler(LOG);
				
				// Order matters: populate builds the paths and the alpha mask that
				// populateBorderBitmap and populateComposedBitmap both read, and release may only
				// run after composition.
				populator.populate(shapeItem);
				populator.populateBorderBitmap(borderStyle.getPaint(1.0f, BorderImageBuilder.this), borderWidth);
				populateComposedBitmap();
				populator.release();
				
				// The trimmed bitmap replaces composedBitmap, and that is the one the finally
				// block releases whether or not the save succeeds.
				composedBitmap = BitmapEx.trimBitmap(composedBitmap);
				
				try {
					return BitmapLoader.saveBitmap(
							composedBitmap, 
							outputUri.getPath());
				} finally {
					BitmapHelper.releaseBitmapSafely(composedBitmap);
					profiler.tockWithDebug("BorderImageBuilder.run");
				}
			}
		});
		
		task.executeOnMultiThreaded();	
	}
	
	protected void showError(Exception ex) {
		int resId;
		if (ex instanceof OutOfMemoryException) {
			resId = R.string.exception_out_of_memory;
		} else {
			if (ImageDownloaderHelper.isNoSapceException(ex)) {
				resId = R.string.failed_to_save_photo_since_lack_of_storage;
			} else {
				resId = R.string.failed_to_save_photo_for_editing;
			}
		}
		
		CustomToastHelper.showWarn(context, resId);
	}
	
	/**
	 * The difference is computed in int before conversion, so an odd margin rounds down, e.g. a
	 * 51-pixel difference gives 25, matching the integer offset in translatePath.
	 */
	PointF getOffset(Bitmap targetBitmp, Bitmap bitmap) {
		float dw = (targetBitmp.getWidth() - bitmap.getWidth()) / 2;
		float dh = (targetBitmp.getHeight() - bitmap.getHeight()) / 2;
		return new PointF(dw, dh);
	}
	
	
	private void populateComposedBitmap() {
		composedBitmap = getNewBitmap();
		
		Canvas canvas = new Canvas(composedBitmap);
		canvas.drawColor(0x00000000);
		Paint paint = new Paint();
		// Alpha is set to 255 minus the mask's alpha, and with DST_IN only the photo where the
		// mask is transparent survives, which is inside the shape, since the mask is opaque
		// outside it.
		paint.setColorFilter(new ColorMatrixColorFilter(
				new float[]{
						0, 0, 0, 0, 0,
						0, 0, 0, 0, 0,
						0, 0, 0, 0, 0,
						0, 0, 0, -1, 255
				}));
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	
		// The photo is centred on the enlarged canvas, half the extra margin from each edge, which
		// is where translatePath moves the shape paths.
		PointF offset = getOffset(composedBitmap, srcBitmap);
		canvas.drawBitmap(srcBitmap, offset.x, offset.y, null);
		canvas.drawBitmap(populator.getAlphaBitmap(), 0, 0, paint);
		// The border is drawn last so it sits over the clipped photo edge; it is absent when there
		// is no border paint.
		if (populator.getBorderBitmap() != null) {
			canvas.drawBitmap(populator.getBorderBitmap(), 0, 0, null);
		}
	}

	/**
	 * Extra pixels added to each canvas dimension, e.g. a border width of 10 gives 50, or 75 for
	 * the broad-outline shape.
	 */
	int getMaxBorderWidth() {
		if (SHAPE_NAME_WITH_BROAD_OUTLINE.equals(shapeItem.name)) {
			return (int)(borderWidth * 7.5f);
		} else {
			return borderWidth * 5;
		}
	}

	@Override
	public Context getContext() {
		return this.context;
	}

	@Override
	public void replace(Bitmap newBitmap) {
	}

	@Override
	public Bitmap getNewBitmap() {
		// A source of 400x300 with a margin of 50 gives a 450x350 canvas; the mask, border and
		// composed bitmaps all come from here, so they line up pixel for pixel.
		return BitmapEx.createBitmap(srcBitmap.getWidth() + getMaxBorderWidth(),
				srcBitmap.getHeight() + getMaxBorderWidth(), Bitmap.Config.ARGB_8888);
	}
	
	@Override
	public void translatePath(Path path) {
		Matrix matrix = new Matrix();
		// Half the margin in integer division, e.g. 50 gives a shift of 25 on each axis, the same
		// offset getOffset gives the photo.
		matrix.postTranslate(getMaxBorderWidth() / 2, getMaxBorderWidth() / 2);
		path.transform(matrix);
	}
}
