/*
 * Holds three drawing strategies (dot, free drawing, curve) and routes drawing, touch, undo,
 * clear, edit-param and state calls to whichever one is current, with dot selected at
 * construction. On its first draw it creates a transparent off-screen bitmap at the canvas size
 * and hands it to all three strategies as their shared canvas. Each frame paints that bitmap
 * first, then lets the current strategy draw live on top. Touches go to the strategy first, and
 * its hit result then drives an optional preview minimap. Menu enable states are pushed to the
 * listener after a mode change, an undo, a finger lift or a confirmed clear.
 */
package jp.quatenex.linecamera.android.crop.view;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import jp.quatenex.common.android.utils.graphics.PointF;
import jp.quatenex.common.android.utils.helper.AlertDialogHelper;
import jp.quatenex.common.android.utils.helper.TouchHelper;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.param.PhotoStampEditParam;
import jp.quatenex.linecamera.android.crop.CropPhotoStampActivity;
import jp.quatenex.linecamera.android.crop.resource.PathItem;

/**
 * 자르기 뷰
 */
public class FreeDrawView {
	public static final String PARAM_FREE_DRAW_MODE = "paramFreeDrawMode";

	public static interface OnMenuStatusChangeListener {
		public void onChangeUndoMenu(boolean enable);
		public void onChangeClearAllMenu(boolean enable);
		public void onChangeNextMenu(boolean enable);
	}

	public static interface OnBitmapClearListener {
		public void clear();
	}


	/**
	 * 그리기 모드
	 *
	 */
	public  enum FreeDrawMode {
		DOT, DRAWING, CURVE;

		/**
		 * Matches against each constant's toString, which here is the constant name because the
		 * enum does not override it. For example "CURVE" gives CURVE, while "curve", an unknown
		 * string or null gives null, so callers must handle a null result.
		 */
		public static FreeDrawMode getFreeDrawModeFromValue(String value) {
			FreeDrawMode foundFreeDrawMode = null;

			for (FreeDrawMode freeDrawMode : FreeDrawMode.values()) {
				if (freeDrawMode.toString().equals(value)) {
					foundFreeDrawMode = freeDrawMode;
					break;
				}
			}

			return foundFreeDrawMode;
		}
	}

	/**
	 * Shared drawing surface for all three strategies; it stays null until the first draw, so
	 * earlier clearBitmap calls do nothing.
	 */
	private Bitmap bitmap;
	private final Paint bitmapPaint;
	private View parent;

	private FreeDrawStrategy freeDrawStrategy;
	private FreeDrawDotStrategy dotStrategy;
	private FreeDrawDrawingStrategy drawingStrategy;
	private FreeDrawCurveStrategy curveStrategy;

	private OnMenuStatusChangeListener menuStatusChangeListener;
	/**
	 * Lets the dot and curve strategies erase the shared bitmap without holding a reference to
	 * this view; the drawing strategy is not given this listener.
	 */
	private OnBitmapClearListener bitmapClearListener = new OnBitmapClearListener() {
		@Override
		public void clear() {
			clearBitmap();
		};
	};

	public FreeDrawView(View parent) {
		super();
		this.parent = parent;

		bitmapPaint = new Paint();
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setAntiAlias(true);

		dotStrategy = new FreeDrawDotStrategy(parent.getContext());
		drawingStrategy = new FreeDrawDrawingStrategy(parent.getContext());
		curveStrategy = new FreeDrawCurveStrategy(parent.getContext());

		dotStrategy.setOnBitmapClearListener(bitmapClearListener);
		curveStrategy.setOnBitmapClearListener(bitmapClearListener);

		// 기본 Dot모드
		freeDrawStrategy = dotStrategy;
	}

	public void setCurrentImageViewMatrix(Matrix m) {
		freeDrawStrategy.setCurrentImageViewMatrix(m);
	}

	/**
	 * Any value other than DRAWING or DOT, including null, selects the curve strategy. Switching
	 * erases the shared bitmap and refreshes the menus, but it does not call the strategy's own
	 * clear.
	 */
	public void setFreeDrawMode(FreeDrawMode freeDrawMode, FreeDrawPreviewMinimap minimap) {
		if (freeDrawMode == FreeDrawMode.DRAWING) {
			this.freeDrawStrategy = drawingStrategy;
		} else if (freeDrawMode == FreeDrawMode.DOT) {
			this.freeDrawStrategy = dotStrategy;
		} else {
			this.freeDrawStrategy = curveStrategy;
		}

		if (minimap != null) {
			minimap.setFreeDrawStrategy(freeDrawStrategy);
		}
		updateMenuBtnStatus();
		clearBitmap();
		parent.invalidate();
	}

	/**
	 * Decides the mode by which strategy instance is current, with curve as the fallback,
	 * mirroring setFreeDrawMode.
	 */
	public FreeDrawMode getFreeDrawMode() {
		FreeDrawMode freeDrawMode = FreeDrawMode.CURVE;
		if (this.freeDrawStrategy == drawingStrategy) {
			freeDrawMode = FreeDrawMode.DRAWING;
		} else if (this.freeDrawStrategy == dotStrategy) {
			freeDrawMode = FreeDrawMode.DOT;
		}
		return freeDrawMode;
	}

	/**
	 * Ignored unless curve mode is current, so a value sent in another mode is lost rather than
	 * kept for later.
	 */
	public void setCurveDivideVal(float divideVal) {
		if (freeDrawStrategy instanceof FreeDrawCurveStrategy) {
			curveStrategy.setDivideValue(divideVal);
			parent.invalidate();
		}
	}

	public void setOnCurveEditorOpenListener(CropPhotoStampActivity.OnCurveEditorOpenListener listener) {
		curveStrategy.setOnCurveEditorOpenListener(listener);
	}

	public Path getCropPath() {
		return freeDrawStrategy.getCropPath();
	}

	public List<PathItem> getCropPathItem(Matrix convertMatrix) {
		return freeDrawStrategy.getCropPathItem(convertMatrix);
	}

	public void setPreviewMode(boolean bPreviewMode) {
		freeDrawStrategy.setPreviewMode(bPreviewMode);
		parent.invalidate();
	}

	public boolean isPreviewMode() {
		return freeDrawStrategy.isPreviewMode();
	}

	public void resetTouchStatus() {
		freeDrawStrategy.resetTouchStatus();
	}

	/**
	 * The bitmap keeps the size of the first canvas it sees; a later canvas of a different size
	 * reuses it without recreating it.
	 */
	public void draw(Canvas canvas) {
		if (bitmap == null) {
			bitmap = BitmapEx.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas bitmapCanvas = new Canvas(bitmap);
			bitmapCanvas.drawColor(Color.TRANSPARENT);
			dotStrategy.setCanvas(bitmapCanvas);
			drawingStrategy.setCanvas(bitmapCanvas);
			curveStrategy.setCanvas(bitmapCanvas);
		}
		canvas.drawBitmap(bitmap, 0f, 0f, bitmapPaint);

		freeDrawStrategy.onDraw(parent, canvas, false);
	}

	public boolean onTouchEvent(MotionEvent event, RectF contentRegion, FreeDrawPreviewMinimap minimap, Matrix workingMatrix) {
		// The strategy gets the raw event, while the minimap below gets coordinates clamped into
		// contentRegion when that region is non-null and non-empty. The return value is the
		// strategy's consumed flag, not anything decided by the minimap.
		FreeDrawStrategy.TouchResult touchResult = freeDrawStrategy.onTouchEvent(parent, event, contentRegion);

		float xPos = event.getX();
		float yPos = event.getY();

		if(contentRegion != null && contentRegion.isEmpty() == false) {
			PointF limitedCoord = TouchHelper.getLimitedCoord(event.getX(), event.getY(), contentRegion);
			xPos = limitedCoord.xPos;
			yPos = limitedCoord.yPos;
		}
		handleMinimapByTouchEvent(touchResult.isHit, event.getAction(), xPos, yPos, minimap, workingMatrix);

		return touchResult.isConsumed;
	}

	private void handleMinimapByTouchEvent(boolean isHit, int actionStatus, float x, float y, FreeDrawPreviewMinimap minimap, Matrix workingMatrix) {
		if (minimap == null) {
			return;
		}
		// ACTION_MASK strips the pointer-index bits so secondary-pointer events compare cleanly.
		// Down and move act only on a hit. On up, the menus are refreshed whether or not there was
		// a hit, and the minimap is hidden only when there was one.
		switch (actionStatus & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (isHit) {
				minimap.setMatrix(workingMatrix);
				minimap.setFingerPosition(x, y);
				minimap.show(x, y, 100);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (isHit) {
				minimap.setFingerPosition(x, y);
				minimap.show(x, y, -1);
				}
			break;
		case MotionEvent.ACTION_UP:
			updateMenuBtnStatus();
			if (isHit) { minimap.hide(); }
			break;
		}
	}

	public void setOnMenuStatusChangeListener(OnMenuStatusChangeListener listener) {
		menuStatusChangeListener = listener;
	}


	/**
	 * The strategy is cleared only on the positive button, but the dialog is dismissed on either
	 * button. After a clear, only the clear-all and next menus are refreshed and the undo menu
	 * keeps its state.
	 */
	public void clearAll() {
		DialogInterface.OnClickListener clearAllButtonClicked = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					freeDrawStrategy.clear();
					clearBitmap();
					parent.invalidate();
					updateClearAllAndNextBtnStatus();
				}
				AlertDialogHelper.dismissDialogSafely(dialog);
			}
		};

		String clearAllRequest = parent.getResources().getString(R.string.clear_all);

		AlertDialogHelper.showAlertDialog(
				parent.getContext(),
				clearAllRequest,
				R.string.alert_common_cancel,
				R.string.alert_clear_all_positive,
				clearAllButtonClicked,
				null);
	}

	public void clearBitmap() {
		if (bitmap != null) {
			bitmap.eraseColor(Color.TRANSPARENT);
		}
	}

	public void undo() {
		freeDrawStrategy.undo();
		parent.invalidate();
		updateMenuBtnStatus();
	}

	/**
	 * Pushes all three enable states from the current strategy; does nothing until a listener is
	 * set.
	 */
	public void updateMenuBtnStatus() {
		if (menuStatusChangeListener != null) {
			menuStatusChangeListener.onChangeClearAllMenu(freeDrawStrategy.isClearable());
			menuStatusChangeListener.onChangeUndoMenu(freeDrawStrategy.isAbleToUndo());
			menuStatusChangeListener.onChangeNextMenu(freeDrawStrategy.isAbleToCrop());
		}
	}

	private void updateClearAllAndNextBtnStatus() {
		if (menuStatusChangeListener != null) {
			menuStatusChangeListener.onChangeClearAllMenu(freeDrawStrategy.isClearable());
			menuStatusChangeListener.onChangeNextMenu(freeDrawStrategy.isAbleToCrop());
		}
	}

	public void makeEditParam(PhotoStampEditParam editParam) {
		freeDrawStrategy.makeEditParam(editParam);
	}

	/**
	 * Only the current strategy is restored, so the mode must be set before this call. Dot and
	 * curve both read the same point and mid-point lists.
	 */
	public void restoreInstanceStateWithEditParam(PhotoStampEditParam editParam) {
		if (freeDrawStrategy == drawingStrategy) {
			drawingStrategy.restorePathContainer(editParam.freeDrawPathInfoList);
		} else if (freeDrawStrategy == dotStrategy) {
			dotStrategy.resotorePointContainer(editParam.freeDrawPointInfoList, editParam.freeDrawMidPointInfoList);
		} else {
			curveStrategy.resotorePointContainer(editParam.freeDrawPointInfoList, editParam.freeDrawMidPointInfoList);
		}
	}

	/**
	 * Saves the mode under PARAM_FREE_DRAW_MODE and then the state of all three strategies, not
	 * only the current one.
	 */
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(PARAM_FREE_DRAW_MODE, getFreeDrawMode());

		drawingStrategy.onSaveInstanceState(outState);
		dotStrategy.onSaveInstanceState(outState);
		curveStrategy.onSaveInstanceState(outState);
	}

	/**
	 * Restores all three strategies, but it does not read PARAM_FREE_DRAW_MODE back, so the
	 * current strategy is left unchanged.
	 */
	public void onRestoreInstanceState(Bundle state, boolean isMenuBtnUpdate) {
		drawingStrategy.onRestoreInstanceState(state);
		dotStrategy.onRestoreInstanceState(state);
		curveStrategy.onRestoreInstanceState(state);
		if (isMenuBtnUpdate) {
			updateMenuBtnStatus();
		}
	}
}
