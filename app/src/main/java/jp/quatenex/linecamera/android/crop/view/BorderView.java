/*
 * Previews the crop by drawing the scaled photo centred in the view, then the alpha and border
 * bitmaps held by BorderPopulator on top. Callers set the image with setBitmap first, which scales
 * it and derives maxBorderWidth, then style and width, then setShapeItem or refreshBorder to
 * rebuild the border and redraw. getNewBitmap and translatePath implement BitmapPopulatable by
 * sizing a bitmap to the image plus maxBorderWidth and shifting a path by half that margin.
 * release frees the bitmaps held here and in the populator.
 */
package jp.quatenex.linecamera.android.crop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.helper.BitmapHelper;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.common.attribute.BitmapReplacable;
import jp.quatenex.linecamera.android.common.model.PatternStyle;
import jp.quatenex.linecamera.android.crop.helper.BitmapPopulatable;
import jp.quatenex.linecamera.android.crop.helper.BorderPopulator;
import jp.quatenex.linecamera.android.crop.resource.ShapeItem;

/**
 * 焼き上がりと同様の縁取り表示を行うView
 */
public class BorderView extends View implements BitmapReplacable, BitmapPopulatable {

	static final LogObject LOG = new LogObject("njapp");
	public static final float BASE_PIXEL_DENSITY = 1.5f;

	private Bitmap bitmap;
	private int borderWidth;
	private ShapeItem shapeItem;
	private Bitmap patternBitmap;
	/**
	 * setBorderStyle reads this value when it builds the paint, so a style set before setBitmap
	 * uses the default 1.0.
	 */
	float displayScale = 1.0f;
	/** 縁取りの最大幅、実行時にbitmapのサイズで再計算を行うので、初期値は150px想定とする */
	int maxBorderWidth = (int)(GraphicUtils.dipsToPixels(150.0f) / BASE_PIXEL_DENSITY);
	Paint paintForBG;
	PointF offset;
	BorderPopulator populator;

	public BorderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		populator = new BorderPopulator(this, context);
	}
	
	public ShapeItem getShapeItem() {
		return shapeItem;
	}

	/**
	 * リソースの解放を行う
	 */
	public void release() {
		populator.release();
		BitmapHelper.releaseBitmapSafely(bitmap);
		BitmapHelper.releaseBitmapSafely(patternBitmap);
	}

	/**
	 * 型データの設定を行う
	 * 
	 * @param shapeItem 焼き上がるクロップ画像の型
	 */
	public void setShapeItem(ShapeItem shapeItem) {
		// With no bitmap yet, the shape is not even stored, so setBitmap must run before this
		// call.
		if (shapeItem == null || bitmap == null) {
			return;
		}
		LOG.info("BorderView.setShapeItem " + shapeItem.name);
		this.shapeItem = shapeItem;
		populator.populate(shapeItem);
		// Builds the border from whatever paintForBG and borderWidth are current at this moment.
		populator.populateBorderBitmap(paintForBG, borderWidth);
		invalidate();
	}

	/**
	 * ビューの背景として表示する画像の設定を行う
	 * 
	 * @param bitmap 背景画像
	 * @param displayScale 表示倍率
	 * @param size 表示サイズ
	 */
	public void setBitmap(Bitmap bitmap, float displayScale, int size) {
		if (AppConfig.isDebug()) {
			LOG.info("BorderView.setBitmap " + BitmapEx.toString(bitmap));
		}
		if (bitmap != null) {
			if (this.bitmap != null) {
				// Frees the previous scaled copy before replacing it.
				BitmapHelper.releaseBitmapSafely(this.bitmap);
			}
			this.displayScale = displayScale;
			this.bitmap = BitmapEx.scaleGracefully(bitmap, displayScale, false);
			
			// The margin is the room left between the target size and the scaled width, clamped at
			// zero: size 600 with width 450 gives 150, and width 700 gives 0. Height is not
			// considered.
			maxBorderWidth = Math.max(size - this.bitmap.getWidth(), 0);
			LOG.debug("maxBorderWidth : " + maxBorderWidth);
			
			populator.setBitmap(this.bitmap);
		}
	}

	public float getDisplayScale() {
		return displayScale;
	}

	public void setBorderStyle(PatternStyle style) {
		// Depends on displayScale, so call this after setBitmap.
		this.paintForBG = style.getPaint(displayScale, this);
	}

	public void setBorderWidth(int width) {
		this.borderWidth = width;
	}

	public int getBorderWidth() {
		return borderWidth;
	}

	public void refreshBorder() {
		populator.populateBorderBitmap(this.paintForBG, borderWidth);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawBitmap(canvas);
		super.onDraw(canvas);
	}

	/**
	 * 画像をViewの中心に表示するためのオフセットを計算する
	 */
	PointF getOffset(Bitmap aBitmap) {
		// The subtraction is halved in int arithmetic before widening to float, so a gap of 51
		// gives 25. The offset is negative when the bitmap is larger than the view.
		float off_x = (getWidth() - aBitmap.getWidth()) / 2;
		float off_y = (getHeight() - aBitmap.getHeight()) / 2;
		return new PointF(off_x, off_y);
	}

	/** 画像の描画を行う */
	void drawBitmap(Canvas canvas) {
		// Layers draw in the order photo, alpha overlay, border, and each is centred by its own
		// size, so larger layers extend past the photo evenly.
		if (bitmap != null && !bitmap.isRecycled()) {
			{
				offset = getOffset(bitmap);
				canvas.drawBitmap(bitmap, offset.x, offset.y, null);
			}

			Bitmap alphaBitmap = populator.getAlphaBitmap();
			if (alphaBitmap != null) {
				PointF offset = getOffset(alphaBitmap);
				canvas.drawBitmap(alphaBitmap, offset.x, offset.y, null);
			}

			Bitmap borderBitmap = populator.getBorderBitmap();
			// The border is skipped while the width is 0, even if a border bitmap exists.
			if (borderBitmap != null && borderWidth != 0) {
				PointF offset = getOffset(borderBitmap);
				canvas.drawBitmap(borderBitmap, offset.x, offset.y, null);
			}
		}
	}

	@Override
	public void replace(Bitmap bitmap) {
		// Drops the previous pattern bitmap before taking ownership of the new one, which release
		// frees later.
		BitmapHelper.releaseBitmapSafely(patternBitmap);
		patternBitmap = bitmap;
	}

	@Override
	public Bitmap getNewBitmap() {
		// For a 450x300 image and a margin of 150, this gives 600x450. It needs setBitmap to have
		// run first.
		return BitmapEx.createBitmap(bitmap.getWidth() + maxBorderWidth,
				bitmap.getHeight() + maxBorderWidth, Bitmap.Config.ARGB_8888);
	}

	@Override
	public void translatePath(Path path) {
		Matrix matrix = new Matrix();
		// Half the margin on each side centres the path in the enlarged bitmap. The integer
		// halving means a margin of 151 shifts by 75.
		matrix.postTranslate(maxBorderWidth / 2, maxBorderWidth / 2);
		path.transform(matrix);
	}

}
