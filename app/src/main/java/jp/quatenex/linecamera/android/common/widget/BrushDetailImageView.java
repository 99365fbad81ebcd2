/*
 * Shows a preview of the selected brush effect by stroking two sample paths over the ImageView
 * content. Construction starts a background load of the sample shapes. When the load finishes, its
 * results are built into path and patternPath, fitted to the layout size and painted.
 * setBrushEffect stores the effect info and then either shows a bitmap or drawable (rolling effect
 * types) or rebuilds the three paints and redraws. Drawing waits until info is set and both paths
 * are loaded, so these steps may arrive in either order.
 */
package jp.quatenex.linecamera.android.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.helper.ViewHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.crop.resource.PathItem;
import jp.quatenex.linecamera.android.crop.resource.ShapeItem;
import jp.quatenex.linecamera.android.crop.resource.ShapeResourceParserImpl;
import jp.quatenex.linecamera.android.edit.brush.BrushEffectInfo;
import jp.quatenex.linecamera.android.edit.brush.BrushEffectType;
import jp.quatenex.linecamera.android.edit.filter.HandyFilter;
import jp.quatenex.linecamera.android.edit.filter.NullHandyFilterImpl;

public class BrushDetailImageView extends ImageView {

	/**
	 * Sample stroke used by non-pattern effect types. It is filled from the shape named
	 * brush_sample_path_android and stays empty until the background load finishes.
	 */
	private Path path = new Path();
	/**
	 * Sample stroke for bitmap pattern types; it receives every loaded shape with any other name.
	 */
	private Path patternPath = new Path(); 

	private static final float DEFAULT_STROKE_WIDTH = 20;

	/**
	 * Width handed to the paints and to the effect type. It is lowered below the default when a
	 * forced transform shrinks a path, and the lowered value is kept for later effects.
	 */
	private float strokeWidth =  DEFAULT_STROKE_WIDTH;

	private Paint paint;
	private Paint decoPaint;
	private Paint subPaint;

	/**
	 * Starts as the no-op filter, so applyBrushEffect gets a filter object until setHandyFilter
	 * replaces it.
	 */
	private HandyFilter handyFilter = NullHandyFilterImpl.INSTANCE;
	/**
	 * Set by forceTransformPath; it makes transformPath shrink a path larger than the view instead
	 * of leaving it unchanged.
	 */
	private boolean isForceTransformed = false;
	private BrushEffectInfo info;
	/**
	 * Bitmap owned by this view. It is recycled when replaced by another instance, when an effect
	 * is reset, and in onDestroy.
	 */
	private Bitmap bitmap = null;

	public BrushDetailImageView(Context context) {
		super(context);
		initPaint();
		init();
	}

	public BrushDetailImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		initPaint();
	}

	public BrushDetailImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
		initPaint();
	}

	/**
	 * Takes effect the next time the effect is applied; the current drawing is not rebuilt.
	 */
	public void setHandyFilter(HandyFilter handyFilter) {
		this.handyFilter = handyFilter;
	}

	/**
	 * Creates fresh paints on each call, so properties set by a previous effect type do not carry
	 * over. Only the main paint gets the current stroke width here.
	 */
	private void initPaint() {

		paint = new Paint();
		paint.setStrokeWidth(strokeWidth);
		setPaintDefaultProperties(paint);

		decoPaint = new Paint();
		setPaintDefaultProperties(decoPaint);

		subPaint = new Paint();
		setPaintDefaultProperties(subPaint);
	}

	private void setPaintDefaultProperties(Paint defaultPaint) {
		defaultPaint.setAntiAlias(true);
		defaultPaint.setFilterBitmap(true);
		defaultPaint.setStyle(Paint.Style.STROKE);
		defaultPaint.setStrokeJoin(Paint.Join.ROUND);    // set the join
		defaultPaint.setStrokeCap(Paint.Cap.ROUND);      // set the paint cap
	}

	private void init() {

		ViewHelper.setLayerTypeToSoftware(this);

		// Parsing runs through the async task; onResult then fills the paths, fits them and
		// applies the effect.
		HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			ArrayList<ShapeItem> shapeItemList = new ArrayList<ShapeItem>();
			@Override
			public boolean executeExceptionSafely() {

				ShapeResourceParserImpl parser
				= new ShapeResourceParserImpl(BrushDetailImageView.this.getContext(), R.raw.stamp_draw_brush_preview);
				parser.run();

				shapeItemList.add(parser.getShapeItemByName("brush_sample_path_android"));
				shapeItemList.add(parser.getShapeItemByName("brush_sample_path2_android"));

				return true;
			}

			@Override
			public void onResult(boolean result, Exception e) {
				if (result) {
					for (ShapeItem shapeItem :shapeItemList) {

						Path path = BrushDetailImageView.this.path;
						// Only the shape named brush_sample_path_android goes into path; any other
						// shape, here the second one, is built into patternPath.
						if (!shapeItem.name.equalsIgnoreCase("brush_sample_path_android")) {
							path =  patternPath;
						}

						for (PathItem item : shapeItem.pathList) {
							item.pathType.buildPath(path,  item.pointList);
						}

						// Uses the forced-shrink flag as it stands when loading ends, so an
						// earlier forceTransformPath call still applies.
						transformPath(path);
					}
					applyBrushEffct();
				}
			}
		});
		task.executeOnMultiThreaded();
	}


	public void forceTransformPath() {
		isForceTransformed = true;

		// Before both paths are loaded, only the flag is recorded, and the load handler does the
		// transform later.
		if (path.isEmpty() || patternPath.isEmpty()) return;

		transformPath(path);
		transformPath(patternPath);
		applyBrushEffct();
	}


	/**
	 * Fits a path into the area given by the layout params' width and height, not the measured
	 * size, so layout params must be set before this runs.
	 */
	private void transformPath(Path targetPath) {

		ViewGroup.LayoutParams lp = getLayoutParams();
		RectF bounds = new RectF();


		targetPath.computeBounds(bounds, true);
		// A path smaller on either axis is only centered, not scaled, unless forced shrinking is on
		// and it is larger on the other axis. Example: a 200x100 view
		// with bounds 0..150 x 0..60 gives a translation of (25, 20).
		if ((bounds.width() < lp.width
				|| bounds.height() < lp.height)
				&& !(isForceTransformed
				&& (bounds.width() > lp.width
				|| bounds.height() > lp.height))) {

			// center the path inside the view
			Matrix matrix = new Matrix();

			matrix.postTranslate((lp.width - bounds.width()) / 2.0f - bounds.left
					, (lp.height - bounds.height()) / 2.0f - bounds.top);

			targetPath.transform(matrix);

		} else if (isForceTransformed
				&& (bounds.width() > lp.width
				|| bounds.height() > lp.height)) {

			// shrink the path and the stroke so that both fit inside the view
			float scale = Math.min((lp.width - 10) / bounds.width() , (lp.height - 10) / bounds.height() );

			// For a forced 200x100 view and bounds 0..400 x 0..100, the first scale is
			// min(190/400, 90/100) = 0.475, giving stroke width 9.5. The second pass uses bounds
			// reduced by that width: min(190/390.5, 90/90.5) ≈ 0.487.
			strokeWidth = DEFAULT_STROKE_WIDTH * scale;
			scale = Math.min((lp.width - 10) / (bounds.width() - strokeWidth) , (lp.height - 10) / (bounds.height() - strokeWidth));

			Matrix matrix = new Matrix();
			// Translation comes before scaling, so the 10 pixel offset is scaled too, to about 4.9
			// pixels in the example above.
			matrix.postTranslate(-  bounds.left + 10 , -  bounds.top + 10);
			matrix.postScale(scale, scale);

			targetPath.transform(matrix);
		}

	}

	public BrushEffectInfo getBrushEffectInfo() {
		return info;
	}

	/**
	 * Null is ignored. Otherwise the held bitmap is always recycled, so a rolling effect shows
	 * info.historyResourceId until a new bitmap is set.
	 */
	public void setBrushEffect(BrushEffectInfo object) {
		if (object == null) return;

		info = object;
		bitmapRecycleSafely();
		applyBrushEffct();
	}

	/**
	 * Same as the one-argument form, except that the held bitmap is kept unless isReset is true.
	 */
	public void setBrushEffect(BrushEffectInfo object, boolean isReset) {
		if (object == null) return;
		info = object;

		if (isReset) {
			bitmapRecycleSafely();
		}

		applyBrushEffct();
	}

	/**
	 * Passing the bitmap already held keeps it. Any other value, null included, recycles the old
	 * one first, so callers must not keep using a replaced bitmap. The new one is shown only when
	 * the effect is next applied.
	 */
	public void setDetailImageBitmap(Bitmap bitmap) {
		if (this.bitmap != bitmap) {
			bitmapRecycleSafely();
		}
		this.bitmap = bitmap;
	}

	private void bitmapRecycleSafely() {
		// Clears the displayed image before recycling, so the view is not left showing a recycled
		// bitmap.
		setImageBitmap(null);
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
	/**
	 * Expects info to be set. Rolling types show the held bitmap or the history resource. Other
	 * types get fresh paints, configured by the type with the current stroke width, and then a
	 * redraw.
	 */
	private void applyBrushEffct() {

		final BrushEffectType type = info.type;
		if (type.isRollingEffectType()) {

			if (bitmap != null) {
				setImageBitmap(bitmap);
			} else {
				setImageResource(info.historyResourceId);
			}

		} else {

			if (this.checkAbleToDrawing()) {
				initPaint();
				type.applyBrushEffect(this.paint, this.decoPaint, this.subPaint, getContext(), this.info, this.handyFilter, strokeWidth);
				type.applyBrushThickness(paint, decoPaint, subPaint, strokeWidth);
				invalidate();
			}
		}
	}

	/**
	 * True only when info and its type are set, both sample paths are loaded and the type is not a
	 * rolling one.
	 */
	private boolean checkAbleToDrawing() {
		if (info == null) return false;
		final BrushEffectType type = info.type;
		return (type != null && !path.isEmpty() && !patternPath.isEmpty() && !type.isRollingEffectType());
	}

	public void onDestroy() {
		bitmapRecycleSafely();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The paths are stroked over whatever the ImageView drew, with the main, deco and sub
		// paints layered in that order.
		super.onDraw(canvas);

		if (checkAbleToDrawing() ) {

			final BrushEffectType type = info.type;
			Path drawnPath = path;

			if (type.isBitmapPatternEffectType()) {
				drawnPath = this.patternPath;
			}

			canvas.drawPath(drawnPath, paint);

			if (type.useDecoPaint) {
				canvas.drawPath(drawnPath, decoPaint);
			}
			if (type.useSubPaint) {
				canvas.drawPath(drawnPath, subPaint);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

}
