/*
 * Declares the operations for choosing, adjusting, previewing and saving the home screen
 * background. It covers preparing and releasing the bitmap, applying a grid selection, a cropped
 * photo or seekbar changes with a drawn-listener callback, and reading or setting the stored
 * background properties.
 */
package jp.quatenex.linecamera.android.common.home.background;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.linecamera.android.common.home.background.HomeBgControllerImpl.OnBgDrawnListener;
import jp.quatenex.linecamera.android.common.home.model.HomeBackground;

public interface HomeBgController {

	public static int BRIGHTNESS_OFFSET = -100;
	/**
	 * Both the brightness and blur seekbars start at progress 0 by default.
	 */
	public static int BRIGHTNESS_DEFAULT_PROGRESS = 0;
	public static int BLUR_DEFAULT_PROGRESS = 0;

	boolean prepareBgBitmap(HomeBackground bg);

	void drawSkinBackground(int viewId);

	boolean isPhotoBgChanged();

	void onSeekbarChanged(OnBgDrawnListener onBgDrawnListener);

	void onPhotoCropped(SafeBitmap croppedPhotoBitmap, OnBgDrawnListener onBgDrawnListener);

	void onBgSelected(HomeBgGridItem selectedItem, OnBgDrawnListener onBgDrawnListener);

	void resetSeekbar();

	void updateSeekbar(int blur, int brightness);

	void releaseBgBitmap();

	void save();

	void setBackgroundProperties(HomeBackground background);

	HomeBackground getBackgroundProperties();

}
