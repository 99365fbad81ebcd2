/*
 * Declares the callbacks for stamp and frame changes, reset, redraw, progress, flip end, image
 * size, tab change and shop launch.
 */
package jp.quatenex.linecamera.android.edit.listener;

import android.graphics.Bitmap;
import android.graphics.Rect;

import jp.quatenex.linecamera.android.activity.param.ShopTabParam;
import jp.quatenex.linecamera.android.edit.model.DetailProperties;
import jp.quatenex.linecamera.android.edit.model.EditType;

/**
 * What the edit controllers ask of the edit screen.
 */
public interface EditListener {
	void onStampSelected(EditType editType);

	void onFrameChanged(boolean showManualLayout, boolean fromPicker);

	void resetAll();

	void updateCombinedBitmap();

	void bringToFrontWatermark();

	void onFrameDataLoaded();

	void onProgressStatusChanged(boolean visible);

	/**
	 * The only method with a result: the implementer returns the thumbnail bitmap to use.
	 */
	Bitmap onApplyBHSTForFrameThumbnail(Bitmap bitmap, DetailProperties detailProperties);

	void onFlipEnd();

	void onImageSizeChanged(Rect rect);

	void changeGnb(EditType resultGnb);

	void onStartShopTabActivity(int requestCode, ShopTabParam param);
}
