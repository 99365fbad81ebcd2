/*
 * Models one photo placed in a free collage as a stamp. It adds a border size, the source and
 * cropped file paths, crop state and CollageModel frame and shadow settings to StampObject, and
 * owns the CollageStampImageView that displays it. The rect helpers grow the base stamp rects
 * outward by the border, and optionally the shadow, for on-screen layout. drawStamp repeats the
 * view's shadow, border and path-masked photo drawing at the collage's combine scale for saving.
 * Builder.build sets the model before the border size, because setBorderSize re-prepares paints
 * from that model.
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
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.graphics.PointF;
import jp.quatenex.common.android.utils.helper.BitmapTracer;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.common.android.utils.util.DeviceUtils;
import jp.quatenex.linecamera.android.activity.param.BorderParam;
import jp.quatenex.linecamera.android.activity.param.PhotoStampEditParam;
import jp.quatenex.linecamera.android.edit.collage.controller.CollageSaver;
import jp.quatenex.linecamera.android.edit.collage.helper.CollageDrawHelper;
import jp.quatenex.linecamera.android.edit.collage.model.CollageModel;
import jp.quatenex.linecamera.android.edit.collage.model.FreeTypeModel;
import jp.quatenex.linecamera.android.edit.model.Size;

public class CollageStampObject extends StampObject implements Comparable<CollageStampObject> {
	public static final LogObject LOG = new LogObject("collage");

	CollageModel collageModel;
	public CollageStampImageView collageStampImageView;
	
	protected CollageStampObject(StampObject.Builder builder) {
		super(builder);
	}

	/**
	 * collageStampImageView is assigned only in constructStampImageView, so this call must come
	 * after the view is constructed.
	 */
	public void setCollageModel(CollageModel collageModel) {
		this.collageModel = collageModel;
		collageStampImageView.setCollageModel(collageModel);
		
	}

	/**
	 * Unscaled stamp pixels; every rect helper below multiplies it by the screen scale before
	 * widening a rect.
	 */
	private int borderSize = 0;
	/**
	 * A null path is stored as an empty string, so the getter never returns null.
	 */
	String imageFilePath = "";//Save original
	public void setOriginalImagePath(String imageFilePath) {
		if (imageFilePath == null) {
			imageFilePath = "";
		}
		this.imageFilePath = imageFilePath;
	}
	public String getOriginalImagePath() {
		return this.imageFilePath;
	}
	
	//최종적으로 크랍까지 해서 저장 될 사진의 이전 결과 파일.
	String cropFilePath = "";
	public String getCroppedImagePath() {
		return this.cropFilePath;
	}
	

	/**
	 * Factory hook: keeps a typed reference to the view and links the view back so its onDraw can
	 * read this object's geometry.
	 */
	@Override
	protected CollageStampImageView constructStampImageView(Context context) {
		collageStampImageView = new CollageStampImageView(context);
		collageStampImageView.setCollageStampObject(this);
		return collageStampImageView;
	}

	/**
	 * Set once in Builder.build from the scaled rect at creation, truncated to whole pixels.
	 */
	private Size initSize = new Size();
	public Size getInitSize() {
		return this.initSize;
	}
	
	/**
	 * Copies the values in, so the caller may reuse its matrix, and then refreshes the drawing.
	 */
	public void setStampMatrix(Matrix matrix) {
		stampMatrix.set(matrix);
		super.updateDrawing();
	}
	
	public void prepareFramePaint() {
		collageStampImageView.prepareFreeDrawPaint();
		collageStampImageView.invalidate();
	}

	public int getBorderSize() {
		return borderSize;
	}

	/**
	 * Re-prepares the frame and shadow paints, so collageModel must already be set.
	 */
	public void setBorderSize(int borderSize) {
		this.borderSize = borderSize;
		prepareFramePaint();
		collageStampImageView.invalidate();
	}

	/**
	 * A negative inset grows the rect: border 10 at scale 0.5 adds 5 px on each side, turning
	 * 200x100 into 210x110.
	 */
	public RectF getScaledRectWithBorder() {
		RectF rect = super.getScaledRect();
		float scale = getScreenScale();
		inset(rect, -borderSize * scale, -borderSize * scale);
		return rect;
	}
	
	public RectF getScaledLimitedRectWithBorder() {
		RectF rect = super.getScaledLimitedRect();
		float scale = getScreenScale();
		inset(rect, -borderSize * scale, -borderSize * scale);
		return rect;
	}

	/**
	 * Flips the sign on an inverted axis (left > right or top > bottom) so that a negative amount
	 * still widens the span. Example: left 100, right 0, dx -5 becomes 5, giving left 105 and
	 * right -5.
	 */
	private void inset(RectF rect, float dx, float dy) {
		dx = rect.left > rect.right ? dx * -1f: dx;
		dy = rect.top > rect.bottom ? dy * -1f: dy;
		rect.inset(dx, dy);
	}

	/**
	 * Each side grows by |distance| times half the bordered size plus the blur, then scaled. With
	 * distance (0.2, 0), blur 4, scale 0.5 and 200x100: x grows (0.2*100+4)*0.5 = 12 px per side,
	 * y grows 2 px per side.
	 */
	public RectF getScaledRectWithBorderAndShadow() {
		RectF ret = getScaledRectWithBorder();
		
		FreeTypeModel freeModel = collageModel.getFreeTypeModel();
		PointF shadowDistance = freeModel.freeShadowDistance;
		float realShadowDistanceX = Math.abs(shadowDistance.xPos * (ret.width() / 2)) + freeModel.freeShadowBlurValue; 
		float realShadowDistanceY = Math.abs(shadowDistance.yPos * (ret.height() / 2)) + freeModel.freeShadowBlurValue; 
		
		float scale = getScreenScale();
		realShadowDistanceX *= scale;
		realShadowDistanceY *= scale;
		ret.inset(-realShadowDistanceX, -realShadowDistanceY);
		return ret;
	}
	
	/**
	 * Makes the longer side match stampMaxSize: a max of 500 on a 2000x1000 image gives scale
	 * 0.25. Zero width and height give an infinite float scale.
	 */
	public void updateStampFormForCollage(int width, int height) {
		int stampMaxSize = CollageStampController.stampMaxSize;
		float scale = stampMaxSize / (float)Math.max(width, height);
		super.updateStampForm(width, height, scale);
	}
	
	private PhotoStampEditParam photoStampEditParam;
	private boolean cropped = false;
	Path croppedPath = new Path();
	/**
	 * Forwards crop state and outline to the view. cropFilePath takes the path of the param's
	 * output URI, or an empty string when the param or URI is null.
	 */
	public void setCropedPhoto(boolean isCropped, BorderParam borderParam, PhotoStampEditParam photoStampEditParam) {
		this.cropped = isCropped;
		this.collageStampImageView.setCroppedAndParam(isCropped, borderParam);
		this.photoStampEditParam = photoStampEditParam;
		String croppedPath = "";
		if (borderParam != null && borderParam.outImageUri != null) {
			croppedPath = borderParam.outImageUri.getPath();
		}
		this.cropFilePath = croppedPath;
	}
	
	public void setPhotoStampEditParam(PhotoStampEditParam photoStampEditParam) {
		this.photoStampEditParam = photoStampEditParam;
	}
	
	public PhotoStampEditParam getPhotoStampEditParam() {
		return this.photoStampEditParam;
	}
	
	/**
	 * applyScreenScale decides whether the border grows the focus rect in screen pixels or in
	 * unscaled pixels.
	 */
	public RectF getFocusRectWithBorder(boolean applyScreenScale) {
		RectF rect = getFocusRect(applyScreenScale);

		if (applyScreenScale) {
			float scale = getScreenScale();
			inset(rect, -borderSize * scale, -borderSize * scale);
		} else {
			inset(rect, -borderSize, -borderSize);
		}
		return rect;
	}
	
	public boolean isCropped() {
		return cropped ;
	}
	
	Bitmap canvasBitmap, maskBitmap;
	
	BitmapTracer tracer;
	/**
	 * Recycles any earlier mask, then allocates one of maskRect's truncated size. It tries
	 * ARGB_4444 first (2 bytes per pixel) and retries with ARGB_8888 if that throws.
	 */
	public Bitmap createMaskBitmap(RectF maskRect) {
		if (maskBitmap != null && !maskBitmap.isRecycled()) {
			maskBitmap.recycle();
		}

		try {
			maskBitmap = BitmapEx.createBitmap((int) maskRect.width(), (int) maskRect.height(), Bitmap.Config.ARGB_4444);
		} catch (Exception e) {
			maskBitmap = BitmapEx.createBitmap((int) maskRect.width(), (int) maskRect.height(), Bitmap.Config.ARGB_8888);
		}
		return maskBitmap;
	}
	
	public void releaseMaksBitmap() {
		// Recycles without an isRecycled check and clears the field, so later calls do nothing.
		if (maskBitmap != null) {
			maskBitmap.recycle();
			maskBitmap = null;
		}
	}

	//Cache
	Path freeFramePath = new Path();
	Paint photoBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	Paint freeFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	Paint shadowFormPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	Paint maskBitmapPaint = new Paint();
	Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	@Override
	public void drawStamp(Canvas canvas, float scale, float transX,
			float transY,
			int orientation, int exifOrientation,
			boolean flip) {
		// Draws only a live bitmap drawable; otherwise the stamp leaves the canvas untouched.
		Drawable d = stampImageView.getDrawable();
		if (d != null && d instanceof BitmapDrawable) {
			final Bitmap bm = ((BitmapDrawable)d).getBitmap();
			if (bm != null && !bm.isRecycled()) {
				maskPaint.setColor(Color.BLACK);
				maskPaint.setStyle(Paint.Style.FILL);
				
				// The photo is mapped as its border is: from the layer the stamps live in, at the
				// collage's combine scale.
				final float combineScale = CollageSaver.getCombineScale();

				// The view's matrix is copied so whatever calcMatrix does to it stays local to
				// this save.
				final Matrix imgMatrix = new Matrix(stampImageView.getImageMatrix());
				calcMatrix(canvas, combineScale, transX, transY, orientation,
						exifOrientation, flip, imgMatrix);

				// Truncated to whole pixels: a 7 px margin at combine scale 1.5 gives 10, not
				// 10.5.
				final int freeBorderWidth = (int) (collageModel.getFreeBorderMarginPixel(false) * combineScale);
				final int radius = (int) (collageModel.getFreeCornerRoundPixel(false) * combineScale);

				final float stampXPos = transX * combineScale;
				final float stampYPos = transY * combineScale;
				

				//Draw Photo
				//1. Calculate Photo and Frame Rect
				RectF photoRectWithBorder = getRect();
				// Stamp-layer edges are scaled and then shifted by the scaled translation: left
				// 40, transX 10 and scale 2 give 100.
				photoRectWithBorder.left = photoRectWithBorder.left * combineScale + stampXPos;
				photoRectWithBorder.top = photoRectWithBorder.top * combineScale + stampYPos;
				photoRectWithBorder.right = photoRectWithBorder.right * combineScale + stampXPos;
				photoRectWithBorder.bottom = photoRectWithBorder.bottom * combineScale + stampYPos;

				PointF centerPoint = new PointF();
				centerPoint.xPos = photoRectWithBorder.left + photoRectWithBorder.width() / 2;
				centerPoint.yPos = photoRectWithBorder.top + photoRectWithBorder.height() / 2;
				// As on screen, the frame runs round the photo rect: the stamp rect less the form
				// margin (the border's outset and inset cancel).
				final RectF photoRect = new RectF(photoRectWithBorder);
				photoRect.inset(CollageStampController.stampFormMargin * combineScale, CollageStampController.stampFormMargin * combineScale);

				//2. Make path
				if (isCropped()) {
					// Built on the bordered rect and then moved by the stamp translation and stamp
					// position, both at combine scale.
					CollageDrawHelper.makeFreeCroppedPath(freeFramePath, photoRectWithBorder, collageStampImageView.cropBorderParam);
					Matrix m = new Matrix();
					android.graphics.PointF combineTranslate = getTranslate();
					m.setTranslate(combineTranslate.x * combineScale, combineTranslate.y * combineScale);
					m.postTranslate(stampXPos, stampYPos);
					freeFramePath.transform(m); 
				} else {
					CollageDrawHelper.makeFreeFramePath(freeFramePath, photoRect, radius);
				}

				//3. Draw Shadow with BLUR
				int shadowSave = canvas.save();
				
				// Shadow and border are drawn rotated about the photo centre; shadowSave restores
				// the canvas before the photo is drawn.
				canvas.rotate(absRotateAngle, centerPoint.xPos, centerPoint.yPos);
				int save = canvas.save();
				FreeTypeModel model = collageModel.getFreeTypeModel(); 
				PointF shadowDistance = model.freeShadowDistance;
				// Unlike the view, the shadow paint is re-prepared on every save with the
				// combine-scaled width.
				CollageDrawHelper.prepareFreeShadowPaint(shadowFormPaint, model.freeShadowColor, freeBorderWidth * 2);
				CollageDrawHelper.prepareShadowMaskFilter(shadowFormPaint, model.freeShadowBlurValue , combineScale);
				// Same shadow rule as on screen: a fraction of half the photo rect's size, now in
				// combine-scaled pixels.
				canvas.translate(shadowDistance.xPos * photoRect.width() / 2, shadowDistance.yPos * photoRect.height() / 2);
				canvas.drawPath(freeFramePath, shadowFormPaint);
				canvas.restoreToCount(save);
				
				if (freeBorderWidth > 0) {

					// Re-prepared on every save, so model changes since the last save are picked
					// up.
					CollageDrawHelper.prepareFreeFramePaint(freeFramePaint, stampImageView.getResources(), collageModel);
					freeFramePaint.setStrokeWidth(freeBorderWidth * 2);
					
					//3. Fill Border
					Shader s = freeFramePaint.getShader();
					if (s != null) {
						Matrix m = new Matrix();
						android.graphics.PointF zoomLevel = getZoomLevel();
						m.postScale(zoomLevel.x, zoomLevel.y);
						m.postScale(combineScale, combineScale);
						// Anchored at the bordered rect rather than the inner photo rect used on
						// screen.
						m.postTranslate(photoRectWithBorder.left, photoRectWithBorder.top);
						s.setLocalMatrix(m);
					}
					
					canvas.drawPath(freeFramePath, freeFramePaint);
					
					//Make even-odd-roll effect for circle rolled border
					float sideMin = Math.min(photoRectWithBorder.width(), photoRectWithBorder.height());
					// Same extra oval as on screen, compared against the bordered rect's shorter
					// side; the stroke width is restored afterwards.
					if (freeBorderWidth > sideMin) {
						PointF photoCenter = new PointF(photoRectWithBorder.left + photoRectWithBorder.width()/2, photoRectWithBorder.top + photoRectWithBorder.height()/2);
						RectF rect = new RectF(photoCenter.xPos - freeBorderWidth, photoCenter.yPos - freeBorderWidth, photoCenter.xPos + freeBorderWidth, photoCenter.yPos + freeBorderWidth);
						float tempWidth = freeFramePaint.getStrokeWidth();
						freeFramePaint.setStrokeWidth(0);
						canvas.drawOval(rect, freeFramePaint);
						freeFramePaint.setStrokeWidth(tempWidth);
					}
				}
				
				canvas.rotate(-absRotateAngle, centerPoint.xPos, centerPoint.yPos);
				canvas.restoreToCount(shadowSave);

				//4. Draw Photo
				int combineWidth = Math.max(canvas.getWidth(), DeviceUtils.getDisplayWidth());
				int combineHeight = Math.max(canvas.getHeight(), DeviceUtils.getDisplayHeight());
				RectF canvasRectForMask = new RectF(0f, 0f, combineWidth, combineHeight);
				int maskSave = canvas.saveLayer(canvasRectForMask, null, Canvas.ALL_SAVE_FLAG);
				canvas.drawBitmap(bm, imgMatrix, photoBitmapPaint);

				//5. Draw Photo with mask
				createMaskBitmap(canvasRectForMask);
				Canvas canvasMask = CollageDrawHelper.getClearMaskCanvas(maskBitmap);
				
				// The mask is rotated about the same centre as the border, so the clipped photo
				// matches the rotated frame.
				canvasMask.rotate(absRotateAngle, centerPoint.xPos, centerPoint.yPos);
				canvasMask.drawPath(freeFramePath, maskPaint);
				canvasMask.rotate(-absRotateAngle, centerPoint.xPos, centerPoint.yPos);
				
				maskBitmapPaint.setXfermode(CollageDrawHelper.XFERMODE_DST_IN);
				canvas.drawBitmap(maskBitmap, 0, 0, maskBitmapPaint);
				maskBitmapPaint.setXfermode(null);
				canvas.restoreToCount(maskSave);
				
				// The full-canvas mask is freed after each save rather than kept.
				releaseMaksBitmap();
			}
		}
	}
	
	@Override
	public boolean isFocusableOnFindRemainedStamp() {
		return false;
	}

	public static class Builder extends StampObject.Builder {
		
		CollageModel collageModel;
		Bitmap bitmap;
		
		public CollageStampSaveInstance savedStampInfo;
		public Builder(CollageStampSaveInstance saveInfo, ViewGroup parentLayout, StampTransformHandler.StampHandler stampHander, Point windowSize, CollageModel model) {
			super(saveInfo, parentLayout, stampHander, windowSize);
			this.savedStampInfo = saveInfo; 
			this.collageModel = model;
		}

		@Override
		public CollageStampObject build(boolean useCache, boolean runAnimation, boolean reverseScreenScale) {
			CollageStampObject stampObject = (CollageStampObject) super.build(useCache, runAnimation, reverseScreenScale);
			stampObject.setCollageModel(collageModel);
			stampObject.setBorderSize(savedStampInfo.borderSize);
			stampObject.setOriginalImagePath(savedStampInfo.path);
			stampObject.setBitmap(bitmap);

			RectF scaledRect = stampObject.getScaledRect();
			stampObject.initSize.set((int)scaledRect.width(), (int)scaledRect.height());
			
			return stampObject;
		}
		
		@Override
		protected CollageStampObject constructStampObject(
				jp.quatenex.linecamera.android.edit.stamp.StampObject.Builder baseBuilder) {
			return new CollageStampObject(this);
		}
		
		public void bitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
	}

	public void setBitmap(Bitmap bitmap) {
		// Null bitmaps are ignored and any image already in the view is kept.
		if (bitmap != null && stampImageView != null) {
			stampImageView.setImageBitmap(bitmap);
		}
	}

	@Override
	protected float getStampMaxScaleLimit() {
		// Caps how far a collage photo can be scaled up, at 3x.
		return 3.0f;
	}

	@Override
	public int compareTo(CollageStampObject another) {
		ViewGroup parent = (ViewGroup)stampImageView.getParent();
		int index = parent.indexOfChild(stampImageView);
		int anotherIndex = parent.indexOfChild(another.stampImageView);
		return index < anotherIndex ? -1 : 1;
	}
}
