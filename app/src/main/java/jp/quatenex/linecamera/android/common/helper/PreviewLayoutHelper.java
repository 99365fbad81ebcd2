package jp.quatenex.linecamera.android.common.helper;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import jp.quatenex.linecamera.android.R;

/**
 * Height of the photo preview area of the decoration screens: the screen height less the bottom
 * menu.
 */
public class PreviewLayoutHelper {

	public static int calcPreviewLayoutHeight(Activity activity) {
		return calcHeight(activity, activity.getResources().getDimensionPixelSize(R.dimen.preview_bottom_menu_height));
	}

	/**
	 * The editor's stage: the screen less its menu bar (gnb) and the list above it, as the collage
	 * container (CollageCtrlImpl) is the screen less gnb_height and collage_menu_height.
	 *
	 * @param bottomHeightResId dimension of the bottom list between the preview and the menu bar
	 */
	public static int calcPreviewLayoutHeight(Activity activity, int bottomHeightResId) {
		return calcHeight(activity, activity.getResources().getDimensionPixelSize(bottomHeightResId)
				+ activity.getResources().getDimensionPixelSize(R.dimen.gnb_height));
	}

	private static int calcHeight(Activity activity, int bottomHeight) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return Math.max(0, size.y - bottomHeight);
	}

	public static void adjustPreviewLayoutHeight(View previewLayout, Activity activity) {
		ViewGroup.LayoutParams lp = previewLayout.getLayoutParams();
		if (lp == null) {
			return;
		}
		lp.height = calcPreviewLayoutHeight(activity);
		previewLayout.setLayoutParams(lp);
	}
}
