/*
 * Keeps a crop rect in bitmap coordinates and derives drawRect from it through mainMatrix. Hit
 * testing, drawing and contains read only drawRect, so invalidate() must run after the rect or the
 * matrix changes. getHit sorts a touch into edge bits or MOVE; handleMotion then turns the
 * view-pixel drag into bitmap units and calls moveBy or growBy. With a shape path the rect also
 * carries that shape's ratio, flips and rotation, which getOutlinePath applies when drawing.
 */
package jp.quatenex.linecamera.android.crop.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import jp.quatenex.linecamera.android.crop.model.ShapeCropDisplayInfo;
import jp.quatenex.linecamera.android.crop.model.ShapeCropPathItem;

/**
 * The highlight of both crop screens: a rectangle, or with a shape path the shape drawn into
 * that rectangle. The rect lives in bitmap coordinates; the main matrix maps it onto the view.
 * Growing a shape past its centre flips it on that axis.
 */
class CropHighlightStrategy implements HighlightStrategy {

	/** Touches this close to an edge (in view pixels) grab the edge. */
	static final float HYSTERESIS = 20F;
	/** Smallest side of the crop, in view pixels. */
	static final float MIN_DISPLAY_SIZE = 25F;

	private final View view;
	private final Matrix mainMatrix = new Matrix();
	private RectF imageRect = new RectF();
	private RectF cropRect = new RectF();
	/**
	 * This is cropRect mapped into view coordinates, and only invalidate() recomputes it.
	 */
	private final RectF drawRect = new RectF();
	private HighlightView.ModifyMode mode = HighlightView.ModifyMode.None;
	private boolean maintainAspectRatio;
	/**
	 * Width over height, which growBy holds a rectangle to; it is 1 when the height is zero.
	 */
	private float initialAspectRatio = 1f;
	private boolean horizontalFlip;
	private boolean verticalFlip;
	private float rotateDegrees;
	private ShapeCropPathItem pathItem;
	private boolean previewMode;
	/** Set once a drag has flipped the shape on that axis: the grabbed edge now lies opposite. */
	private boolean compensateX;
	private boolean compensateY;

	private final Paint outsidePaint = new Paint();
	private final Paint previewPaint = new Paint();
	private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	CropHighlightStrategy(View view) {
		this.view = view;
		outsidePaint.setColor(0x99000000);
		previewPaint.setColor(Color.BLACK);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(3F);
		outlinePaint.setColor(Color.WHITE);
		handlePaint.setColor(Color.WHITE);
	}

	void setMaintainAspectRatio(boolean maintainAspectRatio) {
		this.maintainAspectRatio = maintainAspectRatio;
	}

	/**
	 * A ratio is kept when the caller asks for it or when the path item is a real shape.
	 */
	private boolean keepsAspect() {
		return maintainAspectRatio || (pathItem != null && !pathItem.isRectangle());
	}

	@Override
	public void initDrawMatrix() {
		mainMatrix.reset();
		invalidate();
	}

	@Override
	public void setup(Matrix m, Rect imageRect, RectF cropRect, int viewWidth, int viewHeight, boolean isHorizontalFLipped, float rotateDegrees) {
		mainMatrix.set(m);
		this.imageRect = new RectF(imageRect);
		this.cropRect = new RectF(cropRect);
		this.horizontalFlip = isHorizontalFLipped;
		this.rotateDegrees = rotateDegrees;
		// Example: a 300x200 crop gives 1.5.
		this.initialAspectRatio = cropRect.height() > 0 ? cropRect.width() / cropRect.height() : 1f;
		invalidate();
	}

	@Override
	public void setMode(HighlightView.ModifyMode m, boolean reset) {
		if (m != mode || reset) {
			mode = m;
			view.invalidate();
		}
	}

	@Override
	public HighlightView.ModifyMode getMode() {
		return mode;
	}

	@Override
	public RectF getImageRect() {
		return new RectF(imageRect);
	}

	@Override
	public RectF getCropRect() {
		return new RectF(cropRect);
	}

	@Override
	public float getRotateDegrees() {
		return rotateDegrees;
	}

	@Override
	public boolean handleMotion(int edge, float dx, float dy, float widthDisplaySize, float heightDisplaySize) {
		if (widthDisplaySize <= 0 || heightDisplaySize <= 0) {
			return false;
		}
		// Converts view pixels to bitmap units: a 2000 px photo shown 1000 px wide gives 2, so a
		// 10 px drag moves the crop 20 px.
		float toImageX = imageRect.width() / widthDisplaySize;
		float toImageY = imageRect.height() / heightDisplaySize;
		if (edge == HighlightView.GROW_NONE) {
			return false;
		} else if (edge == HighlightView.MOVE) {
			moveBy(dx * toImageX, dy * toImageY);
		} else {
			// An axis with no grabbed edge takes no motion, so a top-edge drag never changes the
			// width.
			if (((HighlightView.GROW_LEFT_EDGE | HighlightView.GROW_RIGHT_EDGE) & edge) == 0) {
				dx = 0;
			}
			if (((HighlightView.GROW_TOP_EDGE | HighlightView.GROW_BOTTOM_EDGE) & edge) == 0) {
				dy = 0;
			}
			// The signs are turned so that a positive delta always means larger: dragging the left
			// edge left (negative dx) grows the crop.
			float xDelta = dx * toImageX * (((edge & HighlightView.GROW_LEFT_EDGE) != 0) ? -1 : 1);
			float yDelta = dy * toImageY * (((edge & HighlightView.GROW_TOP_EDGE) != 0) ? -1 : 1);
			// After a flip the grabbed handle lies across the centre, so the same drag direction
			// must act the other way.
			if (compensateX) {
				xDelta = -xDelta;
			}
			if (compensateY) {
				yDelta = -yDelta;
			}
			growBy(xDelta, yDelta, MIN_DISPLAY_SIZE * toImageX);
		}
		invalidate();
		return true;
	}

	private void moveBy(float dx, float dy) {
		cropRect.offset(dx, dy);
		// Keeps the crop inside the photo.
		cropRect.offset(Math.max(0, imageRect.left - cropRect.left), Math.max(0, imageRect.top - cropRect.top));
		// Example: a right edge at 1050 on a photo 1000 wide shifts the crop 50 left.
		cropRect.offset(Math.min(0, imageRect.right - cropRect.right), Math.min(0, imageRect.bottom - cropRect.bottom));
	}

	/**
	 * Grows both sides about the centre. A shape shrunk through its centre comes out flipped on
	 * that axis; a plain rectangle stops at the smallest size.
	 */
	private void growBy(float dx, float dy, float minSize) {
		boolean keepAspect = keepsAspect();
		boolean isShape = pathItem != null && !pathItem.isRectangle();
		// A shape follows its path's own ratio; a rectangle follows initialAspectRatio.
		float aspect = isShape ? (float) pathItem.width / pathItem.height : initialAspectRatio;
		float cx = cropRect.centerX();
		float cy = cropRect.centerY();
		// With a kept ratio only the dragged axis counts; the other follows it.
		boolean growX = !keepAspect || dx != 0;
		boolean growY = !keepAspect || (dx == 0 && dy != 0);
		// dx is the change of one side and growth is about the centre, so the size changes by
		// twice it.
		float width = cropRect.width() + (growX ? 2 * dx : 0);
		float height = cropRect.height() + (growY ? 2 * dy : 0);
		// Example: a shape 100 wide dragged 60 inward gives 100 - 120 = -20, so it flips and goes
		// on at 20 wide.
		if (isShape && width < 0) {
			horizontalFlip = !horizontalFlip;
			compensateX = !compensateX;
			width = -width;
		}
		if (isShape && height < 0) {
			verticalFlip = !verticalFlip;
			compensateY = !compensateY;
			height = -height;
		}
		if (keepAspect) {
			// Only the driving axis is clamped to the minimum; the other follows from the ratio,
			// e.g. width 150 at ratio 1.5 gives height 100.
			if (growX) {
				width = Math.max(width, minSize);
				height = width / aspect;
			} else {
				height = Math.max(height, minSize / aspect);
				width = height * aspect;
			}
			// The crop never grows beyond the photo.
			float scale = Math.min(1f, Math.min(imageRect.width() / width, imageRect.height() / height));
			// Both sides shrink by one factor so the ratio survives: 1200x900 on a 1000x800 photo
			// scales by 0.833 to 1000x750.
			width *= scale;
			height *= scale;
		} else {
			width = Math.min(Math.max(width, minSize), imageRect.width());
			height = Math.min(Math.max(height, minSize), imageRect.height());
		}
		cropRect.set(cx - width / 2, cy - height / 2, cx + width / 2, cy + height / 2);
		// Re-centring can push the rect past a photo edge; a zero move just runs the clamp in
		// moveBy.
		moveBy(0, 0);
	}

	@Override
	public int getHit(float x, float y) {
		RectF r = drawRect;
		int retval = HighlightView.GROW_NONE;
		// An edge counts only within its band along the other axis, so a touch far above the rect
		// on the left edge's line misses.
		boolean verticalCheck = (y >= r.top - HYSTERESIS) && (y < r.bottom + HYSTERESIS);
		boolean horizCheck = (x >= r.left - HYSTERESIS) && (x < r.right + HYSTERESIS);
		// A corner touch sets two bits, e.g. left and top, and grows both axes.
		if ((Math.abs(r.left - x) < HYSTERESIS) && verticalCheck) {
			retval |= HighlightView.GROW_LEFT_EDGE;
		}
		if ((Math.abs(r.right - x) < HYSTERESIS) && verticalCheck) {
			retval |= HighlightView.GROW_RIGHT_EDGE;
		}
		if ((Math.abs(r.top - y) < HYSTERESIS) && horizCheck) {
			retval |= HighlightView.GROW_TOP_EDGE;
		}
		if ((Math.abs(r.bottom - y) < HYSTERESIS) && horizCheck) {
			retval |= HighlightView.GROW_BOTTOM_EDGE;
		}
		// A touch inside the rect but away from every edge moves the whole crop.
		if (retval == HighlightView.GROW_NONE && r.contains(x, y)) {
			retval = HighlightView.MOVE;
		}
		return retval;
	}

	/** The outline in view coordinates: the shape fitted into the drawn rect, flipped. */
	private Path getOutlinePath() {
		Path path = new Path();
		if (pathItem == null || pathItem.isRectangle()) {
			path.addRect(drawRect, Path.Direction.CW);
			return path;
		}
		Matrix m = new Matrix();
		// The shape's own size is stretched to fill drawRect, then flipped, then rotated, both
		// about the rect centre.
		m.setRectToRect(new RectF(0, 0, pathItem.width, pathItem.height), drawRect, Matrix.ScaleToFit.FILL);
		m.postScale(horizontalFlip ? -1 : 1, verticalFlip ? -1 : 1, drawRect.centerX(), drawRect.centerY());
		m.postRotate(rotateDegrees, drawRect.centerX(), drawRect.centerY());
		path.addPath(pathItem.path, m);
		return path;
	}

	@Override
	public void draw(Canvas canvas, Rect viewRect) {
		Path outline = getOutlinePath();
		Path outside = new Path();
		// With even-odd fill the inside of the outline is covered twice and left unpainted, so
		// only the outside is dimmed, or blacked out in preview.
		outside.setFillType(Path.FillType.EVEN_ODD);
		outside.addRect(new RectF(viewRect), Path.Direction.CW);
		outside.addPath(outline);
		canvas.drawPath(outside, previewMode ? previewPaint : outsidePaint);
		if (previewMode) {
			return;
		}
		canvas.drawPath(outline, outlinePaint);
		if (pathItem != null && !pathItem.isRectangle()) {
			canvas.drawRect(drawRect, outlinePaint);
		}
		float radius = 8F;
		canvas.drawCircle(drawRect.left, drawRect.centerY(), radius, handlePaint);
		canvas.drawCircle(drawRect.right, drawRect.centerY(), radius, handlePaint);
		canvas.drawCircle(drawRect.centerX(), drawRect.top, radius, handlePaint);
		canvas.drawCircle(drawRect.centerX(), drawRect.bottom, radius, handlePaint);
	}

	@Override
	public boolean isHorizontalFlip() {
		return horizontalFlip;
	}

	@Override
	public boolean isVerticalFlip() {
		return verticalFlip;
	}

	@Override
	public void setMainMatrix(Matrix mainMatrix) {
		// drawRect keeps the old mapping until invalidate() runs.
		this.mainMatrix.set(mainMatrix);
	}

	@Override
	public void invalidate() {
		drawRect.set(cropRect);
		mainMatrix.mapRect(drawRect);
	}

	@Override
	public void setDisplayInfo(ShapeCropDisplayInfo displayInfo) {
		cropRect = displayInfo.getCropRect();
		horizontalFlip = displayInfo.isHorizontalFlip;
		verticalFlip = displayInfo.isVerticalFlip;
		rotateDegrees = displayInfo.rotateDegrees;
		invalidate();
	}

	@Override
	public ShapeCropDisplayInfo getDisplayInfo(Matrix suppMatrix, Matrix mainMatrix) {
		return new ShapeCropDisplayInfo(cropRect, horizontalFlip, verticalFlip, rotateDegrees);
	}

	@Override
	public boolean contains(float x, float y) {
		return drawRect.contains(x, y);
	}

	@Override
	public boolean isAvailable() {
		return cropRect.width() > 0 && cropRect.height() > 0;
	}

	@Override
	public void clearCompensation() {
		// Clears the flip bookkeeping and takes the crop's current ratio, so the next drag keeps
		// the proportions the crop has now.
		compensateX = false;
		compensateY = false;
		initialAspectRatio = cropRect.height() > 0 ? cropRect.width() / cropRect.height() : 1f;
	}

	@Override
	public void setPathItem(ShapeCropPathItem pathItem) {
		this.pathItem = pathItem;
		// A shape takes its own ratio, fitted inside the current rect about its centre.
		if (pathItem != null && !pathItem.isRectangle() && cropRect.width() > 0 && cropRect.height() > 0) {
			float aspect = (float) pathItem.width / pathItem.height;
			// Example: a 400x300 rect and a 100x200 shape (ratio 0.5) give width min(400, 150) =
			// 150 and height 300.
			float width = Math.min(cropRect.width(), cropRect.height() * aspect);
			float height = width / aspect;
			float cx = cropRect.centerX();
			float cy = cropRect.centerY();
			cropRect.set(cx - width / 2, cy - height / 2, cx + width / 2, cy + height / 2);
		}
		invalidate();
	}

	@Override
	public void startPreviewMode() {
		previewMode = true;
	}

	@Override
	public void endPreviewMode() {
		previewMode = false;
	}

	@Override
	public boolean isPreviewMode() {
		return previewMode;
	}

	@Override
	public void initFlipFlag() {
		horizontalFlip = false;
		verticalFlip = false;
	}
}
