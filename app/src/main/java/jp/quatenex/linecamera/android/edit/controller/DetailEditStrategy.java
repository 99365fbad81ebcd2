package jp.quatenex.linecamera.android.edit.controller;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.linecamera.android.edit.listener.AnimationEndListener;
import jp.quatenex.linecamera.android.edit.model.DetailProperties;

/**
 * What the detail (manual) editor edits: the focused stamp or the frame. It gives the bitmaps and
 * the brightness/hue/saturation/transparency properties and takes the edited bitmap back.
 */
public interface DetailEditStrategy {
	SafeBitmap getOriginalSafeBitmap();

	SafeBitmap getCurrentSafeBitmap();

	void refreshDetailProperties();

	DetailProperties getNonNullDetailProperties();

	void onVisibilityAnimationBefore(boolean isShowing);

	void onVisibilityAnimationAfter(boolean isShowing, boolean useAnimation, AnimationEndListener listener);

	void commitDetailProperties();

	void setSafeBitmap(SafeBitmap bitmap);

	void onCloseManualEditMenu(boolean completed);

	void reset();

	void onFlipAnimation(AnimationEndListener listener);
}
