/*
 * Keeps only a HomeBackground reference: setBackgroundProperties stores it and
 * getBackgroundProperties returns it. Every other method does nothing or reports false, so no
 * bitmap, seek bar or grid is touched and no OnBgDrawnListener is called.
 */
package jp.quatenex.linecamera.android.common.home.background;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.linecamera.android.common.home.background.HomeBgControllerImpl.OnBgDrawnListener;
import jp.quatenex.linecamera.android.common.home.model.HomeBackground;

/**
 * Stands in until the settings screen is laid out and the real controller can be made: it keeps
 * the background properties and draws nothing.
 */
public class NullHomeBgController implements HomeBgController {

	private HomeBackground background = new HomeBackground();

	@Override
	public boolean prepareBgBitmap(HomeBackground bg) {
		// false reports that no background bitmap was prepared.
		return false;
	}

	@Override
	public void drawSkinBackground(int viewId) {
	}

	@Override
	public boolean isPhotoBgChanged() {
		return false;
	}

	@Override
	public void onSeekbarChanged(OnBgDrawnListener onBgDrawnListener) {
	}

	@Override
	public void onPhotoCropped(SafeBitmap croppedPhotoBitmap, OnBgDrawnListener onBgDrawnListener) {
	}

	@Override
	public void onBgSelected(HomeBgGridItem selectedItem, OnBgDrawnListener onBgDrawnListener) {
	}

	@Override
	public void resetSeekbar() {
	}

	@Override
	public void updateSeekbar(int blur, int brightness) {
	}

	@Override
	public void releaseBgBitmap() {
	}

	@Override
	public void save() {
	}

	@Override
	public void setBackgroundProperties(HomeBackground background) {
		// The given object itself is kept, not its contents, so later changes to it show through
		// getBackgroundProperties.
		this.background = background;
	}

	@Override
	public HomeBackground getBackgroundProperties() {
		return background;
	}
}
