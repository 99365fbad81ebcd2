/*
 * Draws one collage photo on screen. Each onDraw rotates the canvas to the stamp's angle and
 * builds a frame path around the photo: a crop outline once a cropped photo is set, otherwise a
 * rounded rectangle. It then paints a blurred, offset shadow and a border stroke along that path,
 * and draws the photo clipped to the same path through an offscreen layer and a DST_IN mask. The
 * owning CollageStampObject supplies geometry, scale and rotation, and the CollageModel supplies
 * border, corner and shadow values. prepareFreeDrawPaint has to run after the model is set so the
 * frame and shadow paints are ready.
 */
package jp.quatenex.linecamera.android.edit.stamp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.graphics.PointF;
import jp.quatenex.linecamera.android.activity.param.BorderParam;
import jp.quatenex.linecamera.android.edit.collage.controller.CollageCtrlImpl;
import jp.quatenex.linecamera.android.edit.collage.helper.CollageDrawHelper;
import jp.quatenex.linecamera.android.edit.collage.model.CollageModel;
import jp.quatenex.linecamera.android.edit.collage.model.FreeTypeModel;
import jp.quatenex.linecamera.android.edit.widget.StampImageView;

public class CollageStampImageView extends StampImageView{
	protected static final LogObject LOG = CollageCtrlImpl.LOG;
	
	private CollageStampObject collageStampObj;

	private CollageModel collageModel;
	
	/**
	 * Crop outline passed to makeFreeCroppedPath when croppedPhoto is true;
	 * CollageStampObject.drawStamp also reads it directly when the collage is saved.
	 */
	BorderParam cropBorderParam;
	/**
	 * Receives the helper's shared mask bitmap on every draw; this view does not allocate it.
	 */
	Bitmap maskBitmap;
	
	//Cache
	private RectF photoRect = new RectF();
	
	/**
	 * Rebuilt on each draw and used three times (shadow, border stroke, mask), so the shadow,
	 * border and photo clip all follow one outline.
	 */
	Path freeFramePath = new Path();

	/**
	 * Shader and style come from prepareFreeFramePaint; onDraw resets the stroke width each time
	 * to twice the scaled border width.
	 */
	Paint freeFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	/**
	 * Its colour and width come from prepareFreeDrawPaint; onDraw only adds the blur mask filter.
	 */
	Paint shadowFormPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	Paint maskBitmapPaint = new Paint();
	Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint photoBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	/**
	 * Selects the crop-outline path instead of the rounded rectangle; it changes only through
	 * setCroppedAndParam.
	 */
	boolean croppedPhoto = false;

	public CollageStampImageView(Context context) {
		super(context);
		init();
	}

	public CollageStampImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public CollageStampImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Forces software rendering for this view, because the shadow paint gets a mask filter, which
	 * hardware-accelerated drawing does not support on many API levels.
	 */
	private void init() {
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	public void setCollageStampObject(CollageStampObject collageStampObject) {
		this.collageStampObj = collageStampObject;
	}
	
	public void setCollageModel(CollageModel collageModel) {
		this.collageModel = collageModel;
	}
	
	/**
	 * Shadow stroke width is twice the unscaled border margin. onDraw never resets it, so it keeps
	 * the model values from the time of this call.
	 */
	public void prepareFreeDrawPaint() {
		CollageDrawHelper.prepareFreeFramePaint(freeFramePaint, getResources(), collageModel);

		FreeTypeModel model = collageModel.getFreeTypeModel(); 
		CollageDrawHelper.prepareFreeShadowPaint(shadowFormPaint, model.freeShadowColor, model.getFreeBorderMarginPixel(false) * 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (collageStampObj != null) {
			
			// DST_IN keeps only the mask's alpha, so the colour is arbitrary; any opaque fill
			// works.
			maskPaint.setColor(Color.RED);
			maskPaint.setStyle(Paint.Style.FILL);
			maskBitmapPaint.setStyle(Paint.Style.FILL);
			
			final Point center = collageStampObj.getScaledCenter();
			// Shadow, border and mask are drawn in the stamp's rotated frame around its scaled
			// centre; drawPhoto removes this rotation while it draws the bitmap.
			canvas.rotate(collageStampObj.absRotateAngle, center.x, center.y);
			canvas.drawColor(0);

			//Draw Stamp
			final float screenScale = collageStampObj.getScreenScale();
			// Model values are unscaled pixels. A 10 px margin at screen scale 0.5 gives 5 px here
			// and a 10 px stroke, centred on the path.
			final float freeBorderWidth = collageModel.getFreeBorderMarginPixel(false) * screenScale;
			final float radius = collageModel.getFreeCornerRoundPixel(false) * screenScale;
			freeFramePaint.setStrokeWidth(freeBorderWidth * 2);

			//Calculate Bitmap Rect
			RectF focusRectWithBorder = collageStampObj.getScaledRectWithBorder();
			setPhotoRectFromFocusRect(focusRectWithBorder, freeBorderWidth);

			//Make path
			if (croppedPhoto) {
				// The crop path is shifted by the photo rect's top-left after it is built, so the
				// helper's output is treated as relative to that corner.
				CollageDrawHelper.makeFreeCroppedPath(freeFramePath, photoRect, cropBorderParam);
				Matrix m = new Matrix();
				m.setTranslate(photoRect.left, photoRect.top);
				freeFramePath.transform(m); 
			} else {
				CollageDrawHelper.makeFreeFramePath(freeFramePath, photoRect, radius);
			}
			int save = canvas.save();
			FreeTypeModel model = collageModel.getFreeTypeModel(); 
			CollageDrawHelper.prepareShadowMaskFilter(shadowFormPaint, model.freeShadowBlurValue, screenScale);
			PointF shadowDistance = model.freeShadowDistance;
			// The shadow offset is a fraction of half the photo size: distance (0.1, 0.2) on a
			// 200x100 rect moves the shadow 10 px right and 10 px down. restoreToCount undoes it
			// before the border is drawn.
			canvas.translate(shadowDistance.xPos * (photoRect.width() / 2), shadowDistance.yPos * (photoRect.height() / 2));
			canvas.drawPath(freeFramePath, shadowFormPaint);
			canvas.restoreToCount(save);

			if (freeBorderWidth > 0f) {
				//Fill Border
				Shader s = freeFramePaint.getShader();
				// A pattern shader is scaled by the stamp zoom and then by the screen scale, and
				// anchored at the photo's top-left, so the texture moves and scales with the
				// stamp.
				if (s != null) {
					Matrix m = new Matrix();
					android.graphics.PointF zoomLevel = collageStampObj.getZoomLevel();
					m.postScale(zoomLevel.x, zoomLevel.y);
					m.postScale(screenScale, screenScale);
					m.postTranslate(photoRect.left, photoRect.top);
					s.setLocalMatrix(m);
				}
				canvas.drawPath(freeFramePath, freeFramePaint);

				//Make even-odd-roll effect for circle rolled border
				float sideMin = Math.min(photoRect.width(), photoRect.height());
				// When the margin exceeds the photo's shorter side (e.g. a 60 px margin on a 50x80
				// rect), an oval with the margin as its radius is added around the centre at
				// stroke width 0. The width is then restored because the paint is reused.
				if (freeBorderWidth > sideMin) {
					PointF photoCenter = new PointF(photoRect.left + photoRect.width()/2, photoRect.top + photoRect.height()/2);
					RectF rect = new RectF(photoCenter.xPos - freeBorderWidth, photoCenter.yPos - freeBorderWidth, photoCenter.xPos + freeBorderWidth, photoCenter.yPos + freeBorderWidth);
					float tempWidth = freeFramePaint.getStrokeWidth();
					freeFramePaint.setStrokeWidth(0);
					canvas.drawOval(rect, freeFramePaint);
					freeFramePaint.setStrokeWidth(tempWidth);
				}
			}

			//Draw Photo 
			int maskSave = canvas.saveLayer(photoRect, null, Canvas.ALL_SAVE_FLAG);
			drawPhoto(canvas, center);

			//Draw Photo with mask
			maskBitmap = CollageDrawHelper.getMaskBitmap();
			// The frame path is filled onto the cleared, unrotated mask canvas, but the mask is
			// drawn through the rotated canvas, so the clip lines up with the rotated border.
			Canvas canvasMask = CollageDrawHelper.getClearMaskCanvas(maskBitmap);
			canvasMask.drawPath(freeFramePath, maskPaint);
			maskBitmapPaint.setXfermode(CollageDrawHelper.XFERMODE_DST_IN);
			canvas.drawBitmap(maskBitmap, 0, 0, maskBitmapPaint);
			// Reset because the paint is reused on the next draw.
			maskBitmapPaint.setXfermode(null);
			
			canvas.restoreToCount(maskSave);
		}
	}

	/**
	 * Removes the canvas rotation, draws the bitmap with the view's image matrix, and then
	 * restores the rotation so the following mask is drawn rotated.
	 */
	private void  drawPhoto(Canvas canvas, Point center) {
		canvas.rotate(-collageStampObj.absRotateAngle, center.x, center.y);
		BitmapDrawable drawable = (BitmapDrawable)getDrawable();
		if (drawable != null) {
			Bitmap bm = drawable.getBitmap();
			canvas.drawBitmap(bm, getImageMatrix(), photoBitmapPaint);
			canvas.setDrawFilter(null);
			canvas.rotate(collageStampObj.absRotateAngle, center.x, center.y);
		}
	}

	/**
	 * Example: a 300x200 border rect with form margin 10 and border 5 gives 270x170. The outer
	 * half of the stroke, which is 2x the border width, shows as the border, and the photo covers
	 * the inner half.
	 */
	private void setPhotoRectFromFocusRect(RectF rect, float freeBorderWidth) {
		photoRect.set(rect);
		photoRect.inset(CollageStampController.stampFormMargin, CollageStampController.stampFormMargin);
		photoRect.inset(freeBorderWidth, freeBorderWidth);
	}

	/**
	 * No invalidate is issued here, so the new state shows on the next draw.
	 */
	public void setCroppedAndParam(boolean croppedPhoto, BorderParam cropBorderParam) {
		this.croppedPhoto = croppedPhoto;
		this.cropBorderParam = cropBorderParam;
	}
	
	public BorderParam getBorderParam() {
		return cropBorderParam;
	}
}
