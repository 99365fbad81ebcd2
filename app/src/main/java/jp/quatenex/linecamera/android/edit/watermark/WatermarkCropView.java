/*
 * Overlays the chosen watermark on the crop view's image, pinned to the bottom-right of the crop
 * rectangle with a margin. setWatermarkModel decodes the bitmap and requests a redraw. onDraw
 * paints the watermark after the base class and stores its bounds in watermarkArea.
 * isWatermarkArea hit-tests those stored bounds, so a hit test reflects the last drawn frame.
 */
package jp.quatenex.linecamera.android.edit.watermark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.common.widget.crop.CropView;
import jp.quatenex.linecamera.android.edit.screenscale.ScreenScaleUtil;

public class WatermarkCropView extends CropView {

	private Watermark.Model model = new Watermark.Model();
	private Bitmap bitmap;
	private Paint watermarkPaint = new Paint();
	private int margin;
	/**
	 * Unzoomed bounds of the watermark, rewritten by every onDraw; they stay empty before the
	 * first draw, so hit tests fail until then.
	 */
	private RectF watermarkArea = new RectF();
	private ScreenScaleUtil scaleUtil;
	private RectF prevRect = new RectF();
	private boolean reserveCropMode;
	private Bitmap prevBitmap;
	
	public WatermarkCropView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public WatermarkCropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public WatermarkCropView(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		watermarkPaint.setAntiAlias(true);
		// 6.67 dp in pixels, so the inset from the crop edges keeps one physical size across
		// screen densities.
		margin = GraphicUtils.dipsToPixels(6.67f);
	}
	
	public void setScaleUtil(ScreenScaleUtil scaleUtil) {
		this.scaleUtil = scaleUtil;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(model.isOFF() || bitmap == null){
			return;
		}
		
		if (prevBitmap != null && getState() != Mode.NONE) {
			WatermarkDrawHelper.drawCropMode(canvas, prevBitmap, getImageArea(), margin);
		}else{
			prevBitmap = WatermarkDrawHelper.drawPreview(canvas, bitmap, getImageArea(), margin, watermarkArea, true);
		}
	}
	
	public boolean isWatermarkArea(float x, float y){
		if (model.isOFF()) {
			return false;
		}
		
		// Works on a copy, so mapping by the zoom matrix leaves the stored bounds intact for later
		// hit tests.
		RectF area = new RectF();
		area.set(watermarkArea);
		if (scaleUtil != null && scaleUtil.isVisible()) {
			Matrix current = scaleUtil.getCurrentScaleMatrix();
			current.mapRect(area);
		}
		return area.contains(x, y); 
	}
	
	private RectF getImageArea() {
		if (reserveCropMode) {
			return prevRect;
		}
		return getCropRect();
	}

	/**
	 * When leaving crop mode, the previous crop rect is kept as the image area for a short delay.
	 */
	@Override
	public void setCropMode(boolean cropMode) {
		if (cropMode) { //crop start
			super.setCropMode(true);
		}else{      //return from crop
			// Captured before the super call, which may change what getCropRect returns.
			prevRect.set(getCropRect());
			super.setCropMode(false);
			
			reserveCropMode = true;
			// After 300 ms the live crop rectangle is used again and a redraw moves the watermark
			// to it. If crop mode is left a second time inside that window, the first timer still
			// clears the flag early.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					reserveCropMode = false;
					invalidate();
				}
			}, 300L);

		}
	}

	public void setWatermarkModel(Watermark.Model model) {
		this.model = model;
		if(model.isOFF()){
			this.bitmap = null;
		} else {
			this.bitmap = BitmapFactory.decodeResource(getResources(), model.getPreviewWatermarkDrawable());
		}
		
		invalidate();
	}
}
