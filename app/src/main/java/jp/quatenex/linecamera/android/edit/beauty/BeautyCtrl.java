package jp.quatenex.linecamera.android.edit.beauty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;

import jp.quatenex.linecamera.android.edit.controller.EditZoomBtnCtrl;
import jp.quatenex.linecamera.android.edit.screenscale.ScreenScaleUtil;
import jp.quatenex.linecamera.android.edit.stamp.EditGestureListener;

/**
 * The beauty screen's controller, as the beauty fragment, its UI changer, the gesture listener
 * and the photo combiner use it.
 */
public interface BeautyCtrl {
	void init(Bitmap bitmap);

	void release();

	/** Replays the beauty operations onto a full-size bitmap (orientation is not used). */
	void applyFilter(Canvas canvas, Bitmap bitmap, int orientation);

	/** True for the real controller, whose operations applyFilter replays. */
	boolean isReal();

	boolean isEdited();

	boolean isModifiedByUser();

	void setIsAutoModified(boolean isAutoChange);

	boolean isDetail();

	int getHistoryPosition();

	Bitmap getResultBitmap();

	void onActivated(BeautyType beautyType);

	void onDeactivated(BeautyType beautyType);

	boolean onBackPressed();

	void onSaveState(Bundle outState);

	void onRestoreState(Bundle savedInstanceState);

	void onDestroy();

	void onFlip();

	void setOnBeautyStatusChangeListener(BeautyCtrlImpl.OnBeautyStatusChangeListener listener);

	void setScaleUtil(ScreenScaleUtil scaleUtil);

	void setGestureListener(EditGestureListener gestureListener);

	void setZoomButtonController(EditZoomBtnCtrl zoomBtnController);

	void zoomAnimation(float scale);

	void faceScaleZoom();

	void eyesScaleZoom();

	void faceZoom(float scale);

	void showFilterProgress(boolean show);

	void showSaveProgress();

	void dismissSaveProgress();

	void updateSaveButton();

	void resetSeekBar();

	void bringToFrontOriginalImageLayout();

	void setOriginalImageToggleBtnVisibility(boolean visible);

	void setUndoRedoProgressLayoutVisibility(boolean visible);
}
