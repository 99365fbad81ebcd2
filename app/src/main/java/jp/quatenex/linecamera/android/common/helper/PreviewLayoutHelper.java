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
		return calcPreviewLayoutHeight(activity, R.dimen.preview_bottom_menu_height);
	}

	/**
	 * @param bottomHeightResId dimension of the bottom menu below the preview
	 */
	public static int calcPreviewLayoutHeight(Activity activity, int bottomHeightResId) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		int height = size.y - activity.getResources().getDimensionPixelSize(bottomHeightResId);
		return Math.max(0, height);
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
