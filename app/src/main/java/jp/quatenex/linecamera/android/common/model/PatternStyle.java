package jp.quatenex.linecamera.android.common.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import jp.quatenex.linecamera.android.common.attribute.BitmapReplacable;

/**
 * A background or border fill: a plain colour, a repeated pattern image, or an image cropped to
 * the area. getPaint gives the paint that fills with it at a display scale; a pattern's scaled
 * tile is handed to the owner to keep.
 */
public abstract class PatternStyle {

	public final int thumbResId;
	public final String nClickStr;

	PatternStyle(int thumbResId, String nClickStr) {
		this.thumbResId = thumbResId;
		this.nClickStr = nClickStr;
	}

	/**
	 * @return the fill paint, or null for no fill
	 */
	public abstract Paint getPaint(float scale, BitmapReplacable owner);

	public static class ColorStyle extends PatternStyle {
		public final int color;

		public ColorStyle(int color, int thumbResId, String nClickStr) {
			super(thumbResId, nClickStr);
			this.color = color;
		}

		/**
		 * A transparent colour means no fill.
		 */
		@Override
		public Paint getPaint(float scale, BitmapReplacable owner) {
			if (color == Color.TRANSPARENT) {
				return null;
			}
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(color);
			return paint;
		}
	}

	public static class PatternImageStyle extends PatternStyle {
		public final int patternResId;

		public PatternImageStyle(int patternResId, int thumbResId, String nClickStr) {
			super(thumbResId, nClickStr);
			this.patternResId = patternResId;
		}

		@Override
		public Paint getPaint(float scale, BitmapReplacable owner) {
			return shaderPaint(scale, owner, patternResId, Shader.TileMode.REPEAT);
		}
	}

	public static class CropImageStyle extends PatternStyle {
		public final int patternResId;
		/** Horizontal centre of the crop, as a fraction of the image width. */
		public final float centerRatio;

		public CropImageStyle(int patternResId, int thumbResId, float centerRatio, String nClickStr) {
			super(thumbResId, nClickStr);
			this.patternResId = patternResId;
			this.centerRatio = centerRatio;
		}

		@Override
		public Paint getPaint(float scale, BitmapReplacable owner) {
			return shaderPaint(scale, owner, patternResId, Shader.TileMode.CLAMP);
		}
	}

	static Paint shaderPaint(float scale, BitmapReplacable owner, int resId, Shader.TileMode mode) {
		Bitmap src = BitmapFactory.decodeResource(owner.getContext().getResources(), resId);
		if (src == null) {
			return null;
		}
		Bitmap tile = src;
		if (scale != 1.0f) {
			Matrix m = new Matrix();
			m.postScale(scale, scale);
			tile = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
		}
		owner.replace(tile);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(tile, mode, mode));
		return paint;
	}
}
