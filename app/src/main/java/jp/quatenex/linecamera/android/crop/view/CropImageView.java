/*
 * Shows the photo with one of three crop overlays, picked by cropMode: a rectangle or shape
 * highlight (HighlightView) or a free-draw outline (FreeDrawView). The highlight can only be made
 * once the displayed bitmap exists, so computeDefaultRatio defers itself through
 * pendingDefaultRatio until onLayout. Touches and drawing go to the free-draw view in
 * PHOTO_STAMP_FREE mode and to the highlight otherwise. The place of each shape's highlight is
 * kept per shape name, and the mode, crop rect, shape map and free-draw state go through a Bundle;
 * a restored crop rect is applied at the next computeDefaultRatio and then dropped.
 */
package jp.quatenex.linecamera.android.crop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.List;

import jp.quatenex.linecamera.android.activity.param.PhotoStampEditParam;
import jp.quatenex.linecamera.android.crop.CropPhotoStampActivity;
import jp.quatenex.linecamera.android.crop.model.ShapeCropDisplayInfo;
import jp.quatenex.linecamera.android.crop.resource.PathItem;

/**
 * The photo of the crop screens with the crop on it: the rectangle highlight (rectangle crop),
 * the shape highlight (photo-stamp shape crop) or the free-draw outline.
 */
public class CropImageView extends ImageViewTouchBase {

	/**
	 * NORMAL starts the highlight at full size and the other two at 0.8 of it; PHOTO_STAMP_FREE
	 * hides the highlight and sends touches and drawing to the free-draw view.
	 */
	public enum CropMode {
		NORMAL, PHOTO_STAMP_NORMAL, PHOTO_STAMP_FREE
	}

	/**
	 * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState.
	 */
	static final String PARAM_CROP_MODE = "paramCropMode";
	static final String PARAM_CROP_RECT = "paramCropViewRect";
	static final String PARAM_SHAPE_DISPLAY_INFO = "paramShapeDisplayInfo";

	private CropMode cropMode = CropMode.NORMAL;
	/**
	 * Null until the first computeDefaultRatio that finds a bitmap, so each user checks for null.
	 */
	private HighlightView highlightView;
	private final FreeDrawView freeDrawView;
	private FreeDrawPreviewMinimap previewMinimap;
	/**
	 * While true, onTouchEvent returns false for every event, so the view consumes none.
	 */
	private boolean ignoreTouch;
	/**
	 * Zero or negative values make the default crop take the bitmap's own ratio (see
	 * getDefaultCropRect).
	 */
	private int aspectX;
	private int aspectY;
	/**
	 * Passed to HighlightView.setup as maintainAspectRatio, so it only takes effect at the next
	 * computeDefaultRatio.
	 */
	private boolean fixedAspect;
	private float displayScale = 1f;
	/**
	 * Set by onRestoreInstanceState; the next computeDefaultRatio uses it if it fits the bitmap
	 * and clears it either way.
	 */
	private RectF restoredCropRect;
	private boolean pendingDefaultRatio;
	/**
	 * Last display info per shape name: written by saveShapeCropDisplayInfo, read by
	 * displayShapeCrop, saved whole as a Serializable.
	 */
	private HashMap<String, ShapeCropDisplayInfo> shapeDisplayInfoMap = new HashMap<String, ShapeCropDisplayInfo>();

	/**
	 * Position of the previous event of the current drag; each MOVE passes the change since that
	 * event, not since the down point.
	 */
	private float lastX;
	private float lastY;
	/**
	 * Part of the highlight hit at ACTION_DOWN; GROW_NONE means the drag missed it and its MOVE
	 * events are ignored.
	 */
	private int motionEdge = HighlightView.GROW_NONE;

	public CropImageView(Context context) {
		super(context);
		freeDrawView = new FreeDrawView(this);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		freeDrawView = new FreeDrawView(this);
	}

	public void setIgnoreTouchStatus(boolean ignore) {
		this.ignoreTouch = ignore;
	}

	public void setPreviewMinimap(FreeDrawPreviewMinimap minimap) {
		this.previewMinimap = minimap;
	}

	/**
	 * Leaving PHOTO_STAMP_FREE unhides the highlight; invalidate is needed because onDraw picks
	 * its overlay by mode.
	 */
	public void setCropMode(CropMode cropMode) {
		this.cropMode = cropMode;
		if (highlightView != null) {
			highlightView.setHidden(cropMode == CropMode.PHOTO_STAMP_FREE);
		}
		invalidate();
	}

	public CropMode getCropMode() {
		return cropMode;
	}

	/**
	 * Only stored; the current highlight keeps its shape until computeDefaultRatio builds a new
	 * one.
	 */
	public void setAspectRatio(int aspectX, int aspectY, boolean fixed) {
		this.aspectX = aspectX;
		this.aspectY = aspectY;
		this.fixedAspect = fixed;
	}

	/** Preview-to-original scale of the shown bitmap. */
	public void setDisplayScale(float displayScale) {
		this.displayScale = displayScale;
	}

	public float getDisplayScale() {
		return displayScale;
	}

	public HighlightView getHighlightView() {
		return highlightView;
	}

	/**
	 * Largest centred rect of ratio aspectWidth:aspectHeight inside width x height, times fill.
	 * Example: 1000x800 with 1:1 and fill 0.8 gives scale min(1000, 800) * 0.8 = 640, a 640x640
	 * rect at left 180, top 80.
	 */
	private RectF getDefaultCropRect(int width, int height, float aspectWidth, float aspectHeight, float fill) {
		// No usable ratio: the bitmap's own ratio is used, so fill 1 covers the whole bitmap.
		if (aspectWidth <= 0 || aspectHeight <= 0) {
			aspectWidth = width;
			aspectHeight = height;
		}
		float scale = Math.min(width / aspectWidth, height / aspectHeight) * fill;
		float cropWidth = aspectWidth * scale;
		float cropHeight = aspectHeight * scale;
		float left = (width - cropWidth) / 2;
		float top = (height - cropHeight) / 2;
		return new RectF(left, top, left + cropWidth, top + cropHeight);
	}

	/**
	 * Puts a new highlight on the bitmap: the largest rect of the aspect ratio for the rectangle
	 * crop, four fifths of it for a shape. A rect restored from saved state is used once instead.
	 */
	public void computeDefaultRatio() {
		if (displayedBitmap.getBitmap() == null) {
			// Not laid out yet: the bitmap is set from onLayout, and the highlight after it.
			pendingDefaultRatio = true;
			return;
		}
		pendingDefaultRatio = false;
		int width = displayedBitmap.getBitmap().getWidth();
		int height = displayedBitmap.getBitmap().getHeight();
		Rect imageRect = new Rect(0, 0, width, height);
		// The rectangle crop starts at the full fitting size, a shape at four fifths of it.
		float fill = cropMode == CropMode.NORMAL ? 1f : 0.8f;
		RectF cropRect = getDefaultCropRect(width, height, aspectX, aspectY, fill);
		// After rounding, the restored rect must lie within the bitmap bounds; otherwise the
		// computed default is kept.
		if (restoredCropRect != null && imageRect.contains(Math.round(restoredCropRect.left), Math.round(restoredCropRect.top),
				Math.round(restoredCropRect.right), Math.round(restoredCropRect.bottom))) {
			cropRect = restoredCropRect;
		}
		// Cleared in both cases so a restored rect applies to one highlight only.
		restoredCropRect = null;
		// Each call replaces the previous highlight and whatever shape state it held.
		highlightView = new HighlightView(this);
		highlightView.setup(getImageViewMatrix(), imageRect, cropRect, fixedAspect);
		highlightView.setHidden(cropMode == CropMode.PHOTO_STAMP_FREE);
		highlightView.setFocus(true);
		// Keeps the free-draw view's bitmap-to-view mapping in step with the new highlight's
		// matrix.
		freeDrawView.setCurrentImageViewMatrix(getImageViewMatrix());
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The deferred default highlight is made here once the bitmap exists; the matrix is then
		// pushed to both overlays, since layout can change it.
		if (pendingDefaultRatio && displayedBitmap.getBitmap() != null) {
			computeDefaultRatio();
		}
		if (highlightView != null) {
			highlightView.setMatrix(getImageViewMatrix());
		}
		freeDrawView.setCurrentImageViewMatrix(getImageViewMatrix());
	}

	/** The displayed photo in view coordinates. */
	private RectF getContentRegion() {
		// Empty when there is no bitmap; the free-draw strategies treat an empty region as no
		// bound and neither reject nor clamp points.
		RectF rect = new RectF();
		if (displayedBitmap.getBitmap() != null) {
			rect.set(0, 0, displayedBitmap.getBitmap().getWidth(), displayedBitmap.getBitmap().getHeight());
			getImageViewMatrix().mapRect(rect);
		}
		return rect;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the event unconsumed.
		if (ignoreTouch || displayedBitmap.getBitmap() == null) {
			return false;
		}
		if (cropMode == CropMode.PHOTO_STAMP_FREE) {
			// The matrix is refreshed before every free-draw event so view-to-bitmap conversion
			// follows the current zoom.
			freeDrawView.setCurrentImageViewMatrix(getImageViewMatrix());
			return freeDrawView.onTouchEvent(event, getContentRegion(), previewMinimap, getImageViewMatrix());
		}
		if (highlightView == null) {
			return false;
		}
		// The mask drops the pointer index, so extra-finger down and up events match no case here.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Each drag starts without the turn-around left by a flip in the previous drag.
			highlightView.clearCompensation();
			motionEdge = highlightView.getHit(event.getX(), event.getY());
			if (motionEdge != HighlightView.GROW_NONE) {
				lastX = event.getX();
				lastY = event.getY();
				// A hit inside the rect moves it; any edge bits resize it.
				highlightView.setMode(motionEdge == HighlightView.MOVE
						? HighlightView.ModifyMode.Move : HighlightView.ModifyMode.Grow);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (motionEdge != HighlightView.GROW_NONE) {
				highlightView.handleMotion(motionEdge, event.getX() - lastX, event.getY() - lastY);
				lastX = event.getX();
				lastY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			motionEdge = HighlightView.GROW_NONE;
			highlightView.setMode(HighlightView.ModifyMode.None);
			break;
		}
		// Once a highlight exists every event is consumed, even a down that missed it, so the rest
		// of the gesture keeps coming here.
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The bitmap is drawn first and one overlay on top of it, chosen by mode.
		super.onDraw(canvas);
		if (cropMode == CropMode.PHOTO_STAMP_FREE) {
			freeDrawView.draw(canvas);
		} else if (highlightView != null) {
			highlightView.draw(canvas);
		}
	}

	/** Shows the shape crop with the shape's last place, or a new highlight for it. */
	public void displayShapeCrop(String shapeName) {
		// Does nothing before the first highlight exists.
		if (highlightView == null) {
			return;
		}
		highlightView.setHidden(false);
		ShapeCropDisplayInfo info = shapeDisplayInfoMap.get(shapeName);
		// A shape seen before gets back its saved place; a new one gets a centred rect at 0.8 fill
		// with the current crop's ratio. Example: a 300x200 crop on a 1000x800 bitmap gives scale
		// min(3.33, 4) * 0.8 = 2.67, a rect of about 800x533 at left 100, top 133.
		if (info != null) {
			highlightView.setDisplayInfo(info);
		} else if (displayedBitmap.getBitmap() != null) {
			int width = displayedBitmap.getBitmap().getWidth();
			int height = displayedBitmap.getBitmap().getHeight();
			RectF current = highlightView.getCropRect();
			RectF cropRect = getDefaultCropRect(width, height, current.width(), current.height(), 0.8f);
			highlightView.setDisplayInfo(new ShapeCropDisplayInfo(cropRect, false, false, 0));
		}
		invalidate();
	}

	public void saveShapeCropDisplayInfo(String shapeName) {
		// A null name is ignored; saving the same name again overwrites it.
		if (highlightView != null && shapeName != null) {
			shapeDisplayInfoMap.put(shapeName, highlightView.getDisplayInfo());
		}
	}

	public void displayFreeDrawCrop() {
		if (highlightView != null) {
			highlightView.setHidden(true);
		}
		freeDrawView.setCurrentImageViewMatrix(getImageViewMatrix());
		freeDrawView.updateMenuBtnStatus();
		invalidate();
	}

	/** Ends a drawing gesture left open when the free-draw crop is left or saved. */
	public void saveFreeDrawCropDisplayInfo() {
		freeDrawView.resetTouchStatus();
	}

	public void setFreeDrawMode(FreeDrawView.FreeDrawMode mode) {
		freeDrawView.setFreeDrawMode(mode, previewMinimap);
	}

	public FreeDrawView.FreeDrawMode getFreeDrawMode() {
		return freeDrawView.getFreeDrawMode();
	}

	public void setOnFreeDrawMenuStatusChangeListener(FreeDrawView.OnMenuStatusChangeListener listener) {
		freeDrawView.setOnMenuStatusChangeListener(listener);
	}

	public void setOnCurveEditorOpenListener(CropPhotoStampActivity.OnCurveEditorOpenListener listener) {
		freeDrawView.setOnCurveEditorOpenListener(listener);
	}

	public void setFreeDrawCurveDivideVal(float divideVal) {
		freeDrawView.setCurveDivideVal(divideVal);
	}

	public void undoForFreeDraw() {
		freeDrawView.undo();
	}

	public void clearAllForFreeDraw() {
		freeDrawView.clearAll();
	}

	/** The free-draw outline in bitmap coordinates. */
	public Path getCropPath() {
		return freeDrawView.getCropPath();
	}

	/** The free-draw outline as path items, moved by (dx, dy). */
	public List<PathItem> getCropPathItem(float dx, float dy) {
		// The translation is applied to every point the free-draw view returns.
		Matrix matrix = new Matrix();
		matrix.setTranslate(dx, dy);
		return freeDrawView.getCropPathItem(matrix);
	}

	public void makeEditParam(PhotoStampEditParam editParam, String shapeName) {
		// Records the mode and the free-draw state only; the highlight is not written here.
		editParam.cropMode = cropMode;
		editParam.freeDrawMode = freeDrawView.getFreeDrawMode();
		freeDrawView.makeEditParam(editParam);
	}

	public void restoreInstanceStateWithEditParam(PhotoStampEditParam editParam) {
		freeDrawView.restoreInstanceStateWithEditParam(editParam);
		// Refreshes the menu buttons after the points are replaced.
		freeDrawView.updateMenuBtnStatus();
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(PARAM_CROP_MODE, cropMode);
		// The crop rect is written only when a highlight exists; otherwise restore reads null.
		if (highlightView != null) {
			outState.putParcelable(PARAM_CROP_RECT, highlightView.getCropRect());
		}
		outState.putSerializable(PARAM_SHAPE_DISPLAY_INFO, shapeDisplayInfoMap);
		freeDrawView.onSaveInstanceState(outState);
	}

	@SuppressWarnings("unchecked")
	public void onRestoreInstanceState(Bundle state) {
		CropMode mode = (CropMode) state.getSerializable(PARAM_CROP_MODE);
		// Without a saved mode the current mode stays.
		if (mode != null) {
			setCropMode(mode);
		}
		// Not applied now; it is held for the next computeDefaultRatio, which may still be waiting
		// for the bitmap.
		restoredCropRect = state.getParcelable(PARAM_CROP_RECT);
		HashMap<String, ShapeCropDisplayInfo> map = (HashMap<String, ShapeCropDisplayInfo>) state.getSerializable(PARAM_SHAPE_DISPLAY_INFO);
		// Without a saved map the current map stays.
		if (map != null) {
			shapeDisplayInfoMap = map;
		}
		freeDrawView.onRestoreInstanceState(state, true);
	}
}
