package jp.quatenex.linecamera.android.edit.collage.helper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import jp.quatenex.common.android.utils.util.DeviceUtils;
import jp.quatenex.linecamera.android.activity.param.BorderParam;
import jp.quatenex.linecamera.android.crop.resource.PathItem;
import jp.quatenex.linecamera.android.edit.collage.model.CollageModel;
import jp.quatenex.linecamera.android.edit.collage.model.ColorPaletteProperties;
import jp.quatenex.linecamera.android.edit.collage.model.ColorPaletteType;

/**
 * Drawing helpers shared by the collage views and the collage saver: centre-crop matrices, the
 * free layout's frame, shadow and mask, and the background fill from palette properties.
 */
public class CollageDrawHelper {
	public static final PorterDuffXfermode XFERMODE_DST_IN = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

	private static Bitmap maskBitmap;

	/**
	 * Scales and centres the bitmap so that it covers rect.
	 */
	public static void centerCropMatrix(Matrix matrix, Bitmap bitmap, Rect rect) {
		matrix.reset();
		if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
			return;
		}
		float scale = Math.max(rect.width() / (float) bitmap.getWidth(), rect.height() / (float) bitmap.getHeight());
		matrix.postScale(scale, scale);
		matrix.postTranslate(rect.left + (rect.width() - bitmap.getWidth() * scale) / 2f,
				rect.top + (rect.height() - bitmap.getHeight() * scale) / 2f);
	}

	/**
	 * A screen-sized mask shared by the free stamps, created on first use.
	 */
	public static synchronized Bitmap getMaskBitmap() {
		if (maskBitmap == null || maskBitmap.isRecycled()) {
			int width = Math.max(1, DeviceUtils.getDisplayWidth());
			int height = Math.max(1, DeviceUtils.getDisplayHeight());
			maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
		}
		return maskBitmap;
	}

	public static synchronized void releaseMaskBitmap() {
		if (maskBitmap != null) {
			maskBitmap.recycle();
			maskBitmap = null;
		}
	}

	public static Canvas getClearMaskCanvas(Bitmap bitmap) {
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		return canvas;
	}

	public static void makeFreeFramePath(Path path, RectF rect, float radius) {
		path.reset();
		path.addRoundRect(rect, radius, radius, Path.Direction.CW);
	}

	/**
	 * The outline of the crop shape, scaled to rect's size at the origin; a crop without a shape
	 * is a plain rectangle.
	 */
	public static void makeFreeCroppedPath(Path path, RectF rect, BorderParam borderParam) {
		path.reset();
		if (borderParam == null || borderParam.shapeItem == null || borderParam.shapeItem.pathList == null
				|| borderParam.shapeItem.pathList.isEmpty() || borderParam.shapeItem.width <= 0 || borderParam.shapeItem.height <= 0) {
			path.addRect(0, 0, rect.width(), rect.height(), Path.Direction.CW);
			return;
		}
		for (PathItem item : borderParam.shapeItem.pathList) {
			item.pathType.buildPath(path, item.pointList);
		}
		Matrix m = new Matrix();
		m.setScale(rect.width() / borderParam.shapeItem.width, rect.height() / borderParam.shapeItem.height);
		path.transform(m);
	}

	public static void prepareFreeShadowPaint(Paint paint, int color, float strokeWidth) {
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(strokeWidth);
	}

	public static void prepareShadowMaskFilter(Paint paint, float blurValue, float scale) {
		float radius = blurValue * scale;
		paint.setMaskFilter(radius > 0 ? new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL) : null);
	}

	/**
	 * The free photo border: a stroke in the border colour, or a pattern, or nothing.
	 */
	public static void prepareFreeFramePaint(Paint paint, Resources resources, CollageModel collageModel) {
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		applyProperties(paint, resources, collageModel.getFreeBorderProperties(), null);
	}

	/**
	 * Sets paint to fill with the palette entry: its colour, its pattern tiled, or the user's
	 * bitmap stretched over area.
	 */
	public static void applyProperties(Paint paint, Resources resources, ColorPaletteProperties properties, Bitmap userBitmap) {
		paint.setShader(null);
		paint.setColor(Color.WHITE);
		if (properties == null) {
			return;
		}
		if (properties.type == ColorPaletteType.Type.NO_BORDER) {
			paint.setColor(Color.TRANSPARENT);
		} else if (properties.color != null) {
			paint.setColor(properties.color);
		} else if (properties.type == ColorPaletteType.Type.USER_PHOTO && userBitmap != null) {
			paint.setShader(new BitmapShader(userBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		} else if (properties.patternResourceId != 0) {
			Bitmap pattern = BitmapFactory.decodeResource(resources, properties.patternResourceId);
			if (pattern != null) {
				paint.setShader(new BitmapShader(pattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
			}
		}
	}

	/**
	 * Fills area of the canvas with the palette entry; a user photo is centre-cropped into it.
	 */
	public static void drawBackground(Canvas canvas, Resources resources, RectF area, ColorPaletteProperties properties, Bitmap userBitmap) {
		if (properties != null && properties.type == ColorPaletteType.Type.USER_PHOTO && userBitmap != null) {
			Matrix m = new Matrix();
			centerCropMatrix(m, userBitmap, new Rect((int) area.left, (int) area.top, (int) area.right, (int) area.bottom));
			int save = canvas.save();
			canvas.clipRect(area);
			canvas.drawBitmap(userBitmap, m, new Paint(Paint.FILTER_BITMAP_FLAG));
			canvas.restoreToCount(save);
			return;
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		applyProperties(paint, resources, properties, null);
		canvas.drawRect(area, paint);
	}
}
