/*
 * Implements every TransformCtrl method as empty, so that screens without a transform tab can
 * still hand a TransformCtrl to callers, and every call on it is ignored.
 */
package jp.quatenex.linecamera.android.edit.controller;

import android.graphics.Bitmap;

import jp.quatenex.linecamera.android.edit.screenscale.ScreenScaleUtil;

/**
 * The transform tab where there is none (collage): nothing happens.
 */
public class NullTransformCtrlImpl implements TransformCtrl {

	@Override
	public void changeBitmap(Bitmap bitmap) {
	}

	@Override
	public void hideRatioPopup() {
	}

	@Override
	public void lazyInitTransformView() {
	}

	@Override
	public void setCropMode(boolean cropMode) {
	}

	@Override
	public void setScaleUtil(ScreenScaleUtil scaleUtil) {
	}
}
