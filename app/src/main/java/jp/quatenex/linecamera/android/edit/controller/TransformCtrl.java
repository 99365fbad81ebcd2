package jp.quatenex.linecamera.android.edit.controller;

import android.graphics.Bitmap;

import jp.quatenex.linecamera.android.edit.screenscale.ScreenScaleUtil;

/**
 * The transform tab of the editor: crop ratio, rotate, flip, fit/fill and reset.
 */
public interface TransformCtrl {
	/** The photo as transformed now. */
	void changeBitmap(Bitmap bitmap);

	void hideRatioPopup();

	/** Finds and wires the tab's buttons, once. */
	void lazyInitTransformView();

	void setCropMode(boolean cropMode);

	void setScaleUtil(ScreenScaleUtil scaleUtil);
}
