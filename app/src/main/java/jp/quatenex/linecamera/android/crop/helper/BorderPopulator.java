/*
 * Converts a ShapeItem's path data into bitmaps used to clip a photo and draw its border.
 * populatePath builds one overall path plus a separate path for each closed subpath, then mirrors
 * and scales them to fit the photo set by setBitmap. populateAlphaBitmap turns the subpaths into a
 * mask that is opaque outside the shape, and populateBorderBitmap strokes the overall path and
 * keeps only the stroke outside the shape. Canvas size and path offset come from the
 * BitmapPopulatable, so the owner decides the margin. The calls must run in that order, and
 * release frees both bitmaps afterwards.
 */
package jp.quatenex.linecamera.android.crop.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.helper.BitmapHelper;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.crop.resource.PathItem;
import jp.quatenex.linecamera.android.crop.resource.ShapeItem;

public class BorderPopulator {
	final static LogObject LOG = new LogObject("njapp");
	/**
	 * Pixels by which the mask is shrunk on each side before it cuts the border, so the kept
	 * stroke reaches slightly past the shape edge.
	 */
	final static int BORDER_ALPHA_OFFSET = 2;
	
	Path totalPath;
	/**
	 * Holds one path per subpath closed by a Z command; the paths are translated in place when the
	 * mask is drawn, so populatePath must run again before any further populateAlphaBitmap.
	 */
	List<Path> seperatedPathList = new ArrayList<>();
	Bitmap alphaBitmap;
	Bitmap bitmap;
	BitmapPopulatable bitmapPopulatable;
	Bitmap borderBitmap;
	private Context context;
	
	public BorderPopulator(BitmapPopulatable bitmapPopulator, Context context) {
		this.bitmapPopulatable = bitmapPopulator;
		this.context = context;
	}

	public void release() {
		BitmapHelper.releaseBitmapSafely(alphaBitmap);
		BitmapHelper.releaseBitmapSafely(borderBitmap);
	}
	public Bitmap getAlphaBitmap() {
		return BitmapHelper.getBitmapWithRecycledCheck(alphaBitmap);
	}
	
	public Bitmap getBorderBitmap() {
		return BitmapHelper.getBitmapWithRecycledCheck(borderBitmap);
	}
	
	public void populate(ShapeItem shapeItem) {
		populatePath(shapeItem);
		populateAlphaBitmap();
	}
	
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	/*package*/ void populatePath(ShapeItem shapeItem) {
		AssertException.assertNotNull(shapeItem);
		Path totalPath = new Path();
		seperatedPathList.clear();
		Path path0 = new Path();
		for (PathItem item : shapeItem.pathList) {
			// An M command starts a new subpath, while every command is also appended to the
			// overall path.
			if (item.pathType.equals(PathItem.PathType.M)) {
				path0 = new Path();
			}
			item.pathType.buildPath(totalPath, item.pointList);
			item.pathType.buildPath(path0, item.pointList);
			
			if (item.pathType.equals(PathItem.PathType.Z)) {
				seperatedPathList.add(path0);
			}
		}
		Matrix matrix = new Matrix();
		if (shapeItem.flipFlag) {
			// A scale of (-1, 1) mirrors horizontally about x = 0; the later fit step recentres
			// the path, so the negative coordinates do not matter.
			matrix.setScale(-1, 1);
			totalPath.transform(matrix);
			for (Path path : seperatedPathList) {
				path.transform(matrix);
			}
		}
		
		Matrix fitMatrix = new Matrix();
		// Scale factors map shape units to photo pixels, e.g. a 100x100 shape on a 400x300 photo
		// gives sx = 4 and sy = 3.
		float sx = (float)bitmap.getWidth() / shapeItem.width;
		float sy = (float)bitmap.getHeight() / shapeItem.height;
		LOG.debug(String.format("(sx, sy) = (%.2f, %.2f) bitmap = (%d, %d)", sx, sy, bitmap.getWidth(), bitmap.getHeight()));
		RectF boundsF= new RectF();
		totalPath.computeBounds(boundsF, false);
		LOG.debug(String.format("bounds (%.2f, %.2f, %.2f, %.2f)", boundsF.left, boundsF.top, boundsF.right, boundsF.bottom));
		Region region = new Region();
		region.setPath(totalPath, new Region(
				Math.round(boundsF.left),
				Math.round(boundsF.top),
				Math.round(boundsF.right),
				Math.round(boundsF.bottom)));
		Rect bounds = region.getBounds();
		LOG.debug(String.format("bounds (%d, %d, %d, %d)", bounds.left, bounds.top, bounds.right, bounds.bottom));
		// Scaling about the bounds centre keeps that centre fixed, and the translation then moves
		// it to the photo centre, e.g. a centre of (50, 50) goes to (200, 150) for a 400x300
		// photo.
		fitMatrix.postScale(sx, sy, bounds.centerX(), bounds.centerY());
		fitMatrix.postTranslate(bitmap.getWidth() / 2 - bounds.centerX(), bitmap.getHeight() / 2 - bounds.centerY());
		totalPath.transform(fitMatrix);
		for (Path path : seperatedPathList) {
			path.transform(fitMatrix);
		}
		this.totalPath = totalPath;
	}

	void populateAlphaBitmap() {
		// The previous mask is released first, so repeated calls do not keep old bitmaps.
		BitmapHelper.releaseBitmapSafely(alphaBitmap);
		alphaBitmap = bitmapPopulatable.getNewBitmap();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		int color = SkinHelper.getColorFromAttr(R.attr.color_bg01_03);
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(Integer.MAX_VALUE);
		Canvas canvas = new Canvas(alphaBitmap);
		for (Path path : seperatedPathList) {
			// Each subpath is moved by the owner's margin offset so it lines up with the enlarged
			// canvas.
			bitmapPopulatable.translatePath(path);
			canvas.drawPath(path, paint);
		}
		
		Bitmap tempBitmap = bitmapPopulatable.getNewBitmap();
		Canvas tempCanvas = new Canvas(tempBitmap);
		// The canvas is filled with the colour and DST_IN with inverted alpha then cuts the shapes
		// out, so the final mask is opaque outside the shape and transparent inside.
		tempCanvas.drawColor(color);
		Paint srcInPaint = new Paint();
		srcInPaint.setColorFilter(new ColorMatrixColorFilter(
				new float[]{
						0, 0, 0, 0, 0,
						0, 0, 0, 0, 0,
						0, 0, 0, 0, 0,
						0, 0, 0, -1, 255
				}));
		srcInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		tempCanvas.drawBitmap(alphaBitmap, 0, 0, srcInPaint);
		
		BitmapHelper.releaseBitmapSafely(alphaBitmap);
		alphaBitmap = tempBitmap;
	}

	public void populateBorderBitmap(Paint paintForBG, int originBorderWidth) {
		BitmapHelper.releaseBitmapSafely(borderBitmap);
		
		// If there is border, bitmap is not empty. 
		if (paintForBG == null || totalPath == null || getAlphaBitmap() == null) {
			borderBitmap = null;
			return;
		}
		
		// A copy is translated, so totalPath keeps its unshifted coordinates.
		Path borderPath = new Path(totalPath);
		bitmapPopulatable.translatePath(borderPath);
		borderBitmap = bitmapPopulatable.getNewBitmap();
		
		// The caller's paint object is changed in place to a stroke style.
		Paint paint = paintForBG;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.BUTT);
		paint.setStrokeJoin(Paint.Join.MITER);
		paint.setStrokeMiter(6.0f);
		// A stroke is centred on the path, so doubling the width leaves originBorderWidth outside
		// the shape once the inner half is cut away.
		paint.setStrokeWidth(originBorderWidth * 2); // Even border
		
		Canvas canvas = new Canvas(borderBitmap);
		canvas.drawPath(borderPath, paint);
		
		// cut extra border
		Paint srcInPaint = new Paint();
		// Alpha is copied straight from the mask, so DST_IN keeps the stroke only where the mask
		// is opaque, outside the shape.
		srcInPaint.setColorFilter(new ColorMatrixColorFilter(
				new float[]{
						0, 0, 0, 0, 0,
						0, 0, 0, 0, 0,
						0, 0, 0, 0, 0,
						0, 0, 0, 1, 0
				}));
		srcInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		
		// A 450x350 mask is scaled to 446x346 and drawn at (2, 2), keeping it centred while its
		// edges move slightly inward.
		Bitmap scaled = BitmapEx.createScaledBitmap(alphaBitmap, alphaBitmap.getWidth() - BORDER_ALPHA_OFFSET * 2,
				alphaBitmap.getHeight() - BORDER_ALPHA_OFFSET * 2, true);
		canvas.drawBitmap(scaled, BORDER_ALPHA_OFFSET, BORDER_ALPHA_OFFSET, srcInPaint);
		scaled.recycle();
	}
}
