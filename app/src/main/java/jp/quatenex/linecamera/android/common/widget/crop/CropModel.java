package jp.quatenex.linecamera.android.common.widget.crop;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * The geometry of the transform crop rect in view coordinates: where a ratio's rect sits inside
 * the view (less the padding), which handle a touch grabs, and how dragging a handle or the rect
 * changes it, kept inside the bounds and snapped to the tick points.
 */
public class CropModel {

	public enum Anchor {
		NONE, TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT, LEFT, TOP, RIGHT, BOTTOM
	}

	/** How close (in view pixels) a touch must be to grab a handle, or to snap to a tick. */
	static final float TOUCH_TOLERANCE = 40f;
	static final float SNAP_TOLERANCE = 10f;
	/** Smallest side of the crop rect, in view pixels. */
	static final float MIN_SIZE = 60f;

	private final RectF viewRect;
	private final RectF bounds;
	private RectF imageRect;
	private RectF cropImageRect;
	private final RectF cropRect = new RectF();
	private final RectF moveRect = new RectF();
	private Anchor anchor = Anchor.NONE;
	private CropRatio cropRatio = CropRatio.FREE;
	private boolean rotated;
	private List<PointF> ticks = new ArrayList<PointF>();

	public CropModel(RectF viewRect, RectF imageRect, int padding) {
		this.viewRect = new RectF(viewRect);
		this.bounds = new RectF(viewRect);
		this.bounds.inset(padding, padding);
		setImageRect(imageRect);
	}

	public void setImageRect(RectF imageRect) {
		this.imageRect = new RectF(imageRect);
		this.cropImageRect = new RectF(imageRect);
	}

	public void resetCropImageRect() {
		cropImageRect = new RectF(imageRect);
	}

	public void setIsRotated(boolean rotated) {
		this.rotated = rotated;
	}

	public boolean isRotated() {
		return rotated;
	}

	public void setCropRatio(CropRatio cropRatio) {
		this.cropRatio = cropRatio;
	}

	public void setTick(List<PointF> ticks) {
		this.ticks = ticks != null ? ticks : new ArrayList<PointF>();
	}

	/** Width over height of the ratio, or of the (rotated) cropped image for FREE. */
	private float aspectOf(CropRatio ratio, RectF source) {
		if (ratio != null && ratio != CropRatio.FREE) {
			return ratio.getAspect();
		}
		float w = rotated ? source.height() : source.width();
		float h = rotated ? source.width() : source.height();
		return h > 0 ? w / h : 1f;
	}

	/** The largest rect of the aspect centred in the area. */
	static RectF fit(float aspect, RectF area) {
		float width = area.width();
		float height = width / aspect;
		if (height > area.height()) {
			height = area.height();
			width = height * aspect;
		}
		float left = area.centerX() - width / 2;
		float top = area.centerY() - height / 2;
		return new RectF(left, top, left + width, top + height);
	}

	/** The ratio's rect inside the bounds in crop mode, or the whole view outside it. */
	public RectF apply(CropRatio ratio, boolean cropMode) {
		cropRatio = ratio;
		cropRect.set(fit(aspectOf(ratio, cropImageRect), cropMode ? bounds : viewRect));
		return new RectF(cropRect);
	}

	/** The rect that shows a crop of the given size, centred in the bounds. */
	public RectF crop(RectF cropImageRect) {
		this.cropImageRect = new RectF(cropImageRect);
		float aspect = cropImageRect.height() > 0 ? cropImageRect.width() / cropImageRect.height() : 1f;
		cropRect.set(fit(aspect, bounds));
		return new RectF(cropRect);
	}

	public RectF rotate(RectF newRect) {
		return crop(newRect);
	}

	public RectF getTempFullRect(CropRatio ratio) {
		return fit(aspectOf(ratio, imageRect), viewRect);
	}

	public RectF getTempCropRect(CropRatio ratio) {
		return fit(aspectOf(ratio, imageRect), bounds);
	}

	public void applyCropRect(RectF rect) {
		cropRect.set(rect);
	}

	public boolean selectEdge(float x, float y) {
		RectF r = cropRect;
		boolean nearLeft = Math.abs(x - r.left) < TOUCH_TOLERANCE;
		boolean nearRight = Math.abs(x - r.right) < TOUCH_TOLERANCE;
		boolean nearTop = Math.abs(y - r.top) < TOUCH_TOLERANCE;
		boolean nearBottom = Math.abs(y - r.bottom) < TOUCH_TOLERANCE;
		boolean withinX = x > r.left - TOUCH_TOLERANCE && x < r.right + TOUCH_TOLERANCE;
		boolean withinY = y > r.top - TOUCH_TOLERANCE && y < r.bottom + TOUCH_TOLERANCE;
		if (nearLeft && nearTop) {
			anchor = Anchor.TOP_LEFT;
		} else if (nearRight && nearTop) {
			anchor = Anchor.TOP_RIGHT;
		} else if (nearRight && nearBottom) {
			anchor = Anchor.BOTTOM_RIGHT;
		} else if (nearLeft && nearBottom) {
			anchor = Anchor.BOTTOM_LEFT;
		} else if (nearLeft && withinY) {
			anchor = Anchor.LEFT;
		} else if (nearRight && withinY) {
			anchor = Anchor.RIGHT;
		} else if (nearTop && withinX) {
			anchor = Anchor.TOP;
		} else if (nearBottom && withinX) {
			anchor = Anchor.BOTTOM;
		} else {
			anchor = Anchor.NONE;
		}
		return anchor != Anchor.NONE;
	}

	public boolean selectEdgeInMove(float x, float y) {
		return selectEdge(x, y);
	}

	public Anchor getCurrentState() {
		return anchor;
	}

	public void reset() {
		anchor = Anchor.NONE;
	}

	public void updateMoveRect(RectF rect) {
		moveRect.set(rect);
	}

	private float snapX(float x) {
		for (PointF p : ticks) {
			if (Math.abs(p.x - x) < SNAP_TOLERANCE) {
				return p.x;
			}
		}
		return x;
	}

	private float snapY(float y) {
		for (PointF p : ticks) {
			if (Math.abs(p.y - y) < SNAP_TOLERANCE) {
				return p.y;
			}
		}
		return y;
	}

	/**
	 * Moves the grabbed handle to (x, y), inside the bounds and no smaller than MIN_SIZE. With a
	 * fixed ratio the opposite corner (or edge centre) stays put and the rect keeps the ratio.
	 */
	public RectF cropCurrentSelection(CropRatio ratio, float x, float y) {
		x = Math.max(bounds.left, Math.min(bounds.right, snapX(x)));
		y = Math.max(bounds.top, Math.min(bounds.bottom, snapY(y)));
		RectF r = new RectF(cropRect);
		boolean left = anchor == Anchor.LEFT || anchor == Anchor.TOP_LEFT || anchor == Anchor.BOTTOM_LEFT;
		boolean right = anchor == Anchor.RIGHT || anchor == Anchor.TOP_RIGHT || anchor == Anchor.BOTTOM_RIGHT;
		boolean top = anchor == Anchor.TOP || anchor == Anchor.TOP_LEFT || anchor == Anchor.TOP_RIGHT;
		boolean bottom = anchor == Anchor.BOTTOM || anchor == Anchor.BOTTOM_LEFT || anchor == Anchor.BOTTOM_RIGHT;
		if (left) {
			r.left = Math.min(x, r.right - MIN_SIZE);
		}
		if (right) {
			r.right = Math.max(x, r.left + MIN_SIZE);
		}
		if (top) {
			r.top = Math.min(y, r.bottom - MIN_SIZE);
		}
		if (bottom) {
			r.bottom = Math.max(y, r.top + MIN_SIZE);
		}
		if (ratio != null && ratio != CropRatio.FREE) {
			float aspect = ratio.getAspect();
			float width = r.width();
			float height = r.height();
			if ((left || right) && !(top || bottom)) {
				height = width / aspect;
			} else if ((top || bottom) && !(left || right)) {
				width = height * aspect;
			} else {
				width = Math.max(width, height * aspect);
				height = width / aspect;
			}
			// The side held still decides where the rect grows; the rect shrinks to stay inside.
			float anchorX = left ? cropRect.right : right ? cropRect.left : cropRect.centerX();
			float anchorY = top ? cropRect.bottom : bottom ? cropRect.top : cropRect.centerY();
			float maxWidth = left ? anchorX - bounds.left : right ? bounds.right - anchorX
					: 2 * Math.min(anchorX - bounds.left, bounds.right - anchorX);
			float maxHeight = top ? anchorY - bounds.top : bottom ? bounds.bottom - anchorY
					: 2 * Math.min(anchorY - bounds.top, bounds.bottom - anchorY);
			float scale = Math.min(1f, Math.min(maxWidth / width, maxHeight / height));
			width *= scale;
			height *= scale;
			float l = left ? anchorX - width : right ? anchorX : anchorX - width / 2;
			float t = top ? anchorY - height : bottom ? anchorY : anchorY - height / 2;
			r.set(l, t, l + width, t + height);
		}
		cropRect.set(r);
		return new RectF(cropRect);
	}

	/** The rect at the move start, moved by the gap since the press and kept in the bounds. */
	public RectF moveCurrentSelection(float xGap, float yGap) {
		RectF r = new RectF(moveRect);
		r.offset(xGap, yGap);
		r.offset(Math.max(0, bounds.left - r.left), Math.max(0, bounds.top - r.top));
		r.offset(Math.min(0, bounds.right - r.right), Math.min(0, bounds.bottom - r.bottom));
		cropRect.set(r);
		return new RectF(cropRect);
	}
}
