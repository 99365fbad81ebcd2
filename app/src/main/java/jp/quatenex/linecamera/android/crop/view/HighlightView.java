package jp.quatenex.linecamera.android.crop.view;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import jp.quatenex.linecamera.android.crop.model.ShapeCropDisplayInfo;
import jp.quatenex.linecamera.android.crop.model.ShapeCropPathItem;

/**
 * The crop highlight over the photo: the chosen region (in bitmap coordinates) that the user
 * moves by dragging inside it and resizes by dragging its edges. The drawing and the geometry are
 * done by its HighlightStrategy.
 */
public class HighlightView {

	public static final int GROW_NONE = (1 << 0);
	public static final int GROW_LEFT_EDGE = (1 << 1);
	public static final int GROW_RIGHT_EDGE = (1 << 2);
	public static final int GROW_TOP_EDGE = (1 << 3);
	public static final int GROW_BOTTOM_EDGE = (1 << 4);
	public static final int MOVE = (1 << 5);

	public enum ModifyMode {
		None, Move, Grow
	}

	private final View context;
	private final HighlightStrategy strategy;
	private boolean hidden;
	private boolean focused;

	public HighlightView(View context) {
		this.context = context;
		this.strategy = new CropHighlightStrategy(context);
	}

	public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean maintainAspectRatio) {
		matrix.set(m);
		((CropHighlightStrategy) strategy).setMaintainAspectRatio(maintainAspectRatio);
		strategy.setup(m, imageRect, cropRect, context.getWidth(), context.getHeight(), false, 0);
		strategy.initFlipFlag();
	}

	public void setMaintainAspectRatio(boolean maintainAspectRatio) {
		((CropHighlightStrategy) strategy).setMaintainAspectRatio(maintainAspectRatio);
	}

	public void setFocus(boolean focused) {
		this.focused = focused;
	}

	public boolean hasFocus() {
		return focused;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void draw(Canvas canvas) {
		if (hidden) {
			return;
		}
		Rect viewRect = new Rect();
		context.getDrawingRect(viewRect);
		strategy.draw(canvas, viewRect);
	}

	public void setMode(ModifyMode mode) {
		strategy.setMode(mode, false);
	}

	public ModifyMode getMode() {
		return strategy.getMode();
	}

	public int getHit(float x, float y) {
		return strategy.getHit(x, y);
	}

	/**
	 * dx, dy are in view pixels; they are turned into bitmap pixels by the displayed size of the
	 * image.
	 */
	public boolean handleMotion(int edge, float dx, float dy) {
		RectF imageRect = strategy.getImageRect();
		RectF shown = new RectF(imageRect);
		getMatrix().mapRect(shown);
		boolean changed = strategy.handleMotion(edge, dx, dy, shown.width(), shown.height());
		if (changed) {
			context.invalidate();
		}
		return changed;
	}

	private final Matrix matrix = new Matrix();

	public void setMatrix(Matrix m) {
		matrix.set(m);
		strategy.setMainMatrix(matrix);
		strategy.invalidate();
	}

	public Matrix getMatrix() {
		return matrix;
	}

	public void invalidate() {
		strategy.invalidate();
	}

	/** The crop in bitmap coordinates of the displayed (preview) bitmap. */
	public RectF getCropRect() {
		return strategy.getCropRect();
	}

	public RectF getImageRect() {
		return strategy.getImageRect();
	}

	public float getRotateDegrees() {
		return strategy.getRotateDegrees();
	}

	public boolean isHorizontalFlip() {
		return strategy.isHorizontalFlip();
	}

	public boolean isVerticalFlip() {
		return strategy.isVerticalFlip();
	}

	public boolean contains(float x, float y) {
		return strategy.contains(x, y);
	}

	public boolean isAvailable() {
		return strategy.isAvailable();
	}

	/** True when the crop is smaller than the whole photo. */
	public boolean isImageCropped() {
		RectF crop = strategy.getCropRect();
		RectF image = strategy.getImageRect();
		return Math.round(crop.width()) < Math.round(image.width())
				|| Math.round(crop.height()) < Math.round(image.height());
	}

	/** Starts a new drag: a flip made by the last one no longer turns the edge around. */
	public void clearCompensation() {
		strategy.clearCompensation();
	}

	public void setShapePathItem(ShapeCropPathItem pathItem) {
		strategy.setPathItem(pathItem);
		context.invalidate();
	}

	public void setDisplayInfo(ShapeCropDisplayInfo displayInfo) {
		strategy.setDisplayInfo(displayInfo);
		context.invalidate();
	}

	public ShapeCropDisplayInfo getDisplayInfo() {
		return strategy.getDisplayInfo(null, matrix);
	}

	public void startPreviewMode() {
		strategy.startPreviewMode();
		context.invalidate();
	}

	public void endPreviewMode() {
		strategy.endPreviewMode();
		context.invalidate();
	}

	public boolean isPreviewMode() {
		return strategy.isPreviewMode();
	}
}
