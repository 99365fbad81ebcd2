/*
 * Sizes and draws a watermark bitmap in the bottom-right corner of a layout rectangle. All three
 * entry points go through drawPreview. It gives the watermark 1.76% of the layout area at the
 * bitmap's aspect ratio and, outside crop mode, enlarges it to a minimum diagonal. Drawing uses
 * one lazily created translucent Paint shared by all calls.
 */
package jp.quatenex.linecamera.android.edit.watermark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

public class WatermarkDrawHelper {
	public static float SCALE_AREA = 0.0176f;
	public static float SCALE_MIN_DIAGONAL = 0.16f;
	
	private static Paint watermarkPaint;
	
	public static void draw(Canvas canvas, Bitmap watermarkOriginal, int margin){
		drawPreview(canvas, watermarkOriginal, new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), margin, null, true);
	}
	
	public static void drawCropMode(Canvas canvas, Bitmap watermarkOriginal, RectF layout, int margin){
		// Passes cropMode false, so the minimum-diagonal rule applies and the bitmap is stretched
		// into its rect.
		drawPreview(canvas, watermarkOriginal, layout, margin, null, false);
	}
	
	public static Bitmap drawPreview(Canvas canvas, Bitmap watermarkOriginal, RectF layout, int margin, RectF outWatermarkArea, boolean cropMode) {
		
		float area = layout.width() * layout.height();
		float watermarkArea = area * SCALE_AREA;
		float ratio = (float)watermarkOriginal.getWidth() / watermarkOriginal.getHeight();
		// Solves w*h = area and w/h = ratio. For example, a 1000x1000 layout gives an area of
		// 17600, and a 200x100 bitmap (ratio 2) then gives height 93.8 and width 187.6.
		float watermarkHeight = ( float ) Math.sqrt( watermarkArea / ratio );
		float watermarkWidth = watermarkArea / watermarkHeight;
		
		Bitmap bitmap = watermarkOriginal;
		
		if(!cropMode){
			// Applies only outside crop mode. For example, a 1000x200 layout yields 83.9x41.95
			// with diagonal 93.8, which is below 160, so both sides scale by 1.705 to 143.1x71.6.
			int minDiagonal = ( int )( layout.width() * SCALE_MIN_DIAGONAL );
			float diagonal = ( float )Math.sqrt( watermarkHeight * watermarkHeight + watermarkWidth * watermarkWidth );
			if( diagonal < minDiagonal ){
				float scale = minDiagonal / diagonal;
				watermarkHeight = watermarkHeight * scale;
				watermarkWidth  = watermarkWidth * scale;
			}
		}

		float left = layout.right - margin - watermarkWidth;
		float top = layout.bottom - margin - watermarkHeight;

		if(outWatermarkArea != null){
			outWatermarkArea.set( left,  top, left + watermarkWidth, top + watermarkHeight );
		}

		if (watermarkPaint == null) {
			watermarkPaint = new Paint();
			watermarkPaint.setAntiAlias( true );
			watermarkPaint.setDither( true );
			watermarkPaint.setFilterBitmap( true );
			// 178 of 255, roughly 70% opacity.
			watermarkPaint.setAlpha( 178 );
		}

		if (cropMode) {
			RectF sourceArea = new RectF(left, top, left + watermarkWidth, top + watermarkHeight);
			
			// Scaling by width alone still fills the rect's height, because the computed height
			// equals the width divided by the bitmap's ratio.
			float scale = sourceArea.width() / watermarkOriginal.getWidth();
			Matrix martix = new Matrix();
			martix.postScale(scale, scale);
			martix.postTranslate(left, top);
			canvas.drawBitmap(watermarkOriginal, martix, watermarkPaint);
			bitmap = null;
		}else{
			// Drawn scaled to the computed size at the computed position.
			canvas.drawBitmap(bitmap, null, new RectF(left, top, left + watermarkWidth, top + watermarkHeight), watermarkPaint);
		}
		
		// Null after the crop-mode path; otherwise the bitmap that was passed in.
		return bitmap;
	}
}
