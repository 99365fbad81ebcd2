/*
 * Draws one grid frame's photo through an image matrix kept in photoMatrix, which records the
 * user's placement even while another frame's photo is previewed. The pure transform (rotation and
 * flip) and the transformed flag decide how the photo is placed. applyPureTransformInfo rebuilds
 * the matrix from a centre crop, while the editing methods and a restored saved matrix mark the
 * frame transformed, so size changes keep that placement. onDraw clips the photo and border to a
 * rounded rectangle whose radius comes from the collage model.
 */
package jp.quatenex.linecamera.android.edit.collage.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

import jp.quatenex.common.android.utils.graphics.PointF;
import jp.quatenex.linecamera.android.edit.collage.helper.CollageDrawHelper;
import jp.quatenex.linecamera.android.edit.collage.model.CollageLayoutModel;
import jp.quatenex.linecamera.android.edit.collage.model.CollageModel;
import jp.quatenex.linecamera.android.edit.collage.model.ColorPaletteProperties;
import jp.quatenex.linecamera.android.edit.collage.model.FrameTransformInfo;
import jp.quatenex.linecamera.android.edit.collage.model.PureTransformInfo;
import jp.quatenex.linecamera.android.edit.model.Size;

/**
 * One frame of a grid collage. It shows its photo centre-cropped and then moved, scaled, rotated
 * and flipped by the user, clipped to the frame's rounded rectangle, with the inner border drawn
 * over it. While photos are being swapped it can show another frame's photo instead.
 */
public class CollageFrameView extends ImageView {
	private static final int EMPTY_COLOR = 0xFFDDDDDD;
	private static final int SWITCHING_ALPHA = 90;

	private CollageLayoutModel.Frame model;
	private CollageModel collageModel;
	private boolean forThumb;
	private Bitmap photoBitmap;
	private Bitmap fakePhotoBitmap;
	private boolean switchingMode;
	private PureTransformInfo pureTransformInfo = new PureTransformInfo();
	/**
	 * Reset to 1 by applyPureTransformInfo; otherwise only callers change it, through
	 * setCurrentScale.
	 */
	private float currentScale = 1f;
	private boolean transformed;
	private final Matrix photoMatrix = new Matrix();
	private final Path clipPath = new Path();
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CollageFrameView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		borderPaint.setStyle(Paint.Style.STROKE);
	}

	public void setModel(CollageLayoutModel.Frame model, CollageModel collageModel, boolean forThumb) {
		this.model = model;
		this.collageModel = collageModel;
		this.forThumb = forThumb;
	}

	public CollageLayoutModel.Frame getModel() {
		return model;
	}

	public String getFrameId() {
		return model == null ? null : model.getId();
	}

	public boolean hasPhoto() {
		return photoBitmap != null;
	}

	public Bitmap getPhotoBitmap() {
		return photoBitmap;
	}

	/**
	 * Shows the photo at its initial centre-crop placement.
	 */
	public void setPhotoBitmap(Bitmap bitmap) {
		photoBitmap = bitmap;
		fakePhotoBitmap = null;
		setImageBitmap(bitmap);
		// Clears any rotation and flip and the transformed flag, so the next resize re-centres the
		// new photo.
		resetAllMatrix();
	}

	/**
	 * Shows the photo placed as the saved transform says.
	 */
	public void setPhotoBitmap(Bitmap bitmap, FrameTransformInfo info) {
		photoBitmap = bitmap;
		fakePhotoBitmap = null;
		setImageBitmap(bitmap);
		// Copied before the matrix is built, because applyPureTransformInfo reads this field.
		pureTransformInfo = new PureTransformInfo(info.getPureTransformInfo());
		if (bitmap != null && info.hasMatrix()) {
			info.getMatrix(photoMatrix);
			setImageMatrix(photoMatrix);
		} else {
			applyPureTransformInfo();
		}
		// Only a restored matrix counts as transformed; a photo placed from the pure transform
		// alone is placed again when the view is resized.
		transformed = bitmap != null && info.hasMatrix();
	}

	/**
	 * Previews another frame's photo here while photos are dragged; null shows the own photo.
	 */
	public void setFakePhotoBitmap(Bitmap bitmap, boolean redraw) {
		fakePhotoBitmap = bitmap;
		if (bitmap != null) {
			setImageBitmap(bitmap);
			Matrix m = new Matrix();
			// The preview is centre-cropped to the current view size and ignores this frame's
			// saved placement; setImageMatrix leaves photoMatrix alone while a fake is set.
			CollageDrawHelper.centerCropMatrix(m, bitmap, new Rect(0, 0, getWidth(), getHeight()));
			setImageMatrix(m);
		} else if (getDrawable() == null || photoBitmap == null || !isShowing(photoBitmap)) {
			// Restores the own photo only when it is not already the drawable, so clearing the
			// preview twice does nothing; photoMatrix still holds the placement from before the
			// preview, and a null own photo leaves the view empty.
			setImageBitmap(photoBitmap);
			setImageMatrix(photoMatrix);
		}
		if (redraw) {
			invalidate();
		}
	}

	private boolean isShowing(Bitmap bitmap) {
		return getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) getDrawable()).getBitmap() == bitmap;
	}

	public boolean getPreSwitchingTarget() {
		return fakePhotoBitmap != null;
	}

	/**
	 * In switching mode a frame whose photo is being dragged away is shown faded.
	 */
	public void setSwitchingMode(boolean switchingMode, boolean fadePhoto) {
		this.switchingMode = switchingMode;
		setImageAlpha(switchingMode && fadePhoto ? SWITCHING_ALPHA : 255);
	}

	public boolean isSwitchingMode() {
		return switchingMode;
	}

	public PureTransformInfo getPureTransformInfo() {
		return pureTransformInfo;
	}

	public void setPureTransformInfo(PureTransformInfo info) {
		pureTransformInfo = new PureTransformInfo(info);
	}

	/**
	 * Places the photo centre-cropped, then rotated and flipped about its centre as the pure
	 * transform says.
	 */
	public void applyPureTransformInfo() {
		photoMatrix.reset();
		if (photoBitmap != null) {
			CollageDrawHelper.centerCropMatrix(photoMatrix, photoBitmap, new Rect(0, 0, getFrameWidth(), getFrameHeight()));
			float cx = getFrameWidth() / 2f;
			float cy = getFrameHeight() / 2f;
			if (pureTransformInfo.isFlipFlag()) {
				// Mirroring is applied first and the rotation after it, both about the frame
				// centre; swapping the two would reverse the rotation direction.
				photoMatrix.postScale(-1f, 1f, cx, cy);
			}
			photoMatrix.postRotate(pureTransformInfo.getAbsRotateAngle(), cx, cy);
		}
		currentScale = 1f;
		setImageMatrix(photoMatrix);
	}

	public void resetAllMatrix() {
		pureTransformInfo.reset();
		applyPureTransformInfo();
		transformed = false;
	}

	private int getFrameWidth() {
		// Before layout the width is still 0, so the layout params width is used; MATCH_PARENT and
		// WRAP_CONTENT are negative and clamp to 0.
		return getWidth() > 0 ? getWidth() : Math.max(0, getLayoutParams() == null ? 0 : getLayoutParams().width);
	}

	private int getFrameHeight() {
		return getHeight() > 0 ? getHeight() : Math.max(0, getLayoutParams() == null ? 0 : getLayoutParams().height);
	}

	public void postConcatDeltaMatrix(Matrix delta) {
		photoMatrix.set(getImageMatrix());
		// Starts from the matrix currently shown, so the delta is added on top of the user's last
		// placement.
		photoMatrix.postConcat(delta);
		setImageMatrix(photoMatrix);
		transformed = true;
	}

	public void applyDeltaAngle(float deltaAngle) {
		// Only records the angle and marks the frame transformed; the shown matrix is not changed
		// here.
		pureTransformInfo.applyDeltaAngle(deltaAngle);
		transformed = true;
	}

	public void toggleFlipFlag(PointF center) {
		pureTransformInfo.toggleFlipFlag();
		transformed = true;
	}

	@Override
	public void setImageMatrix(Matrix matrix) {
		// Keeps photoMatrix equal to what was last shown for the own photo; matrices set while a
		// preview is shown are not copied, so the placement survives the preview.
		if (matrix != photoMatrix && fakePhotoBitmap == null) {
			photoMatrix.set(matrix);
		}
		super.setImageMatrix(matrix);
	}

	public boolean isTransformed() {
		return transformed;
	}

	public void clearTransformed() {
		transformed = false;
	}

	public float getCurrentScale() {
		return currentScale;
	}

	public void setCurrentScale(float scale) {
		currentScale = scale;
	}

	public float getAbsRotateAngle() {
		return pureTransformInfo.getAbsRotateAngle();
	}

	/**
	 * The photo's centre in this view's coordinates.
	 */
	public PointF getBitmapCenter() {
		if (photoBitmap == null) {
			return new PointF(getWidth() / 2f, getHeight() / 2f);
		}
		float[] pt = {photoBitmap.getWidth() / 2f, photoBitmap.getHeight() / 2f};
		getImageMatrix().mapPoints(pt);
		return new PointF(pt[0], pt[1]);
	}

	/**
	 * The photo's size as it is shown.
	 */
	public Size getScaledBitmapSize() {
		if (photoBitmap == null) {
			return new Size(getWidth(), getHeight());
		}
		// mapRadius(1) gives the matrix's scale factor for a uniform scale with rotation: a 400 by
		// 300 photo at scale 0.5 reports 200 by 150.
		float scale = getImageMatrix().mapRadius(1f);
		return new Size(Math.round(photoBitmap.getWidth() * scale), Math.round(photoBitmap.getHeight() * scale));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Re-centres only an untouched own photo; a transformed placement or a shown preview keeps
		// its matrix.
		if (photoBitmap != null && fakePhotoBitmap == null && !transformed) {
			applyPureTransformInfo();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = collageModel == null ? 0 : collageModel.getGridCornerRoundPixel(forThumb);
		RectF rect = new RectF(0, 0, getWidth(), getHeight());
		clipPath.reset();
		clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
		int save = canvas.save();
		canvas.clipPath(clipPath);
		if (getDrawable() == null) {
			// An empty frame is filled with light grey inside the rounded clip.
			canvas.drawColor(EMPTY_COLOR);
		} else {
			super.onDraw(canvas);
		}
		if (collageModel != null && collageModel.isGridInnerBorderEnabled()) {
			ColorPaletteProperties properties = collageModel.getGridInnerBorderProperties();
			float width = collageModel.getGridInlineMarginPixel(forThumb);
			if (width > 0) {
				// A null palette colour draws the border white.
				borderPaint.setColor(properties.color == null ? Color.WHITE : properties.color);
				// Doubled because the stroke is centred on the clip path and its outer half is
				// clipped away, leaving the set width visible.
				borderPaint.setStrokeWidth(width * 2);
				canvas.drawPath(clipPath, borderPaint);
			}
		}
		canvas.restoreToCount(save);
	}
}
