/*
 * Gathers what other parts of the edit screen may ask of the frame tab. This covers its lifecycle,
 * selecting a frame and drawing it onto a canvas, and keeping its state in a Bundle and in
 * history. It also handles entering and leaving crop mode and reacting to activation and
 * orientation changes. Touches come in through onDown, onUp and checkScrollAndActivateCrop. It
 * also hands out the selected frame's bitmap and colour adjustment for the final photo.
 */
package jp.quatenex.linecamera.android.edit.frame;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.linecamera.android.edit.model.DetailProperties;
import jp.quatenex.linecamera.android.edit.screenscale.ScreenScaleUtil;
import jp.quatenex.linecamera.android.resource.model.frame.Frame;

/**
 * The frame tab as the edit screen, the gesture listener, the transformer and the photo combiner
 * use it.
 */
public interface FrameCtrl {

	void lazyInit();

	void onResume();

	void onDestroy();

	Frame getSelectedFrame();

	boolean updateThumbnail(Bitmap thumbnail);

	boolean onFrameResult(int resultCode, Intent data);

	void selectFrame(Frame frame, String categoryId, boolean fromUser);

	String getOriginalImageUrl(Frame frame);

	void drawFrameByDrawingCache(Canvas canvas);

	void drawFrame(Canvas canvas, int exifOrientation, boolean flip);

	void runRotationIfRotationReserved();

	void setFrameVisibility(int visibility);

	void updateFrameView(RectF newRect);

	void saveState();

	boolean isDecoChanged();

	/**
	 * Takes the Bundle Android passes when instance state is saved; onRestoreState receives a
	 * Bundle on re-creation.
	 */
	void onSaveState(Bundle outState);

	void onRestoreState(Bundle savedInstanceState);

	DetailProperties getCurrentDetailProperties();

	SafeBitmap getCurrentFrameSafeBitmap();

	Bitmap getCurrentFrameBitmap();

	void onActivateAnimationEnd();

	void activateByGNB();

	void deactivatedByGNB();

	void updateBottomControlBtns(int preferedVisibility);

	void resetManualMode();

	void onOrientationChanged(int orientation);

	boolean isLiveMode();

	int getOrientation();

	void onEnterCropMode(boolean withAnimation);

	void onLeaveCropMode(boolean withAnimation);

	void setScaleUtil(ScreenScaleUtil scaleUtil);

	ScreenScaleUtil getScaleUtil();

	void setBHSTBitmap(SafeBitmap safeBitmap, Frame frame);

	/**
	 * final on an interface method's parameter does not bind implementations.
	 */
	void saveHistoryIfNessary(final boolean needToRefresh);

	boolean isEdited();

	void syncDetail();

	void onUp();

	boolean checkScrollAndActivateCrop(float x, float y);

	void onDown(float x, float y);
}
