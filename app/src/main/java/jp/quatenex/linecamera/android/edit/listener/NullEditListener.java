/*
 * Implements EditListener with no state: every callback does nothing, except the thumbnail
 * callback, which hands back the bitmap it was given. One shared instance serves every caller.
 */
package jp.quatenex.linecamera.android.edit.listener;

import android.graphics.Bitmap;
import android.graphics.Rect;

import jp.quatenex.linecamera.android.activity.param.ShopTabParam;
import jp.quatenex.linecamera.android.edit.model.DetailProperties;
import jp.quatenex.linecamera.android.edit.model.EditType;

/**
 * An EditListener that ignores everything; a frame thumbnail is returned unchanged.
 */
public class NullEditListener implements EditListener {

	/**
	 * Created when the class loads. It holds no fields, so callers sharing it cannot affect one
	 * another.
	 */
	private static final NullEditListener INSTANCE = new NullEditListener();

	public static NullEditListener getInstance() {
		return INSTANCE;
	}

	@Override
	public void onStampSelected(EditType editType) {
	}

	@Override
	public void onFrameChanged(boolean showManualLayout, boolean fromPicker) {
	}

	@Override
	public void resetAll() {
	}

	@Override
	public void updateCombinedBitmap() {
	}

	@Override
	public void bringToFrontWatermark() {
	}

	@Override
	public void onFrameDataLoaded() {
	}

	@Override
	public void onProgressStatusChanged(boolean visible) {
	}

	@Override
	public Bitmap onApplyBHSTForFrameThumbnail(Bitmap bitmap, DetailProperties detailProperties) {
		// Returns the same bitmap object, so the detail properties are never applied; a null
		// bitmap comes back as null.
		return bitmap;
	}

	@Override
	public void onFlipEnd() {
	}

	@Override
	public void onImageSizeChanged(Rect rect) {
	}

	@Override
	public void changeGnb(EditType resultGnb) {
	}

	@Override
	public void onStartShopTabActivity(int requestCode, ShopTabParam param) {
	}
}
