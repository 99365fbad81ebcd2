/*
 * Adapts the text HSV color picker to the share crop screen. It finds its own seek bar layout, and
 * when fill type is enabled it loads the HSV adapter with the fill history colors.
 */
package jp.quatenex.linecamera.android.share.crop;

import android.app.Activity;
import android.view.View;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.edit.widget.TextHsvColorPickerStrategy;

public class CropHsvColorPickerStrategy extends TextHsvColorPickerStrategy {

	public CropHsvColorPickerStrategy(Activity activity, EditMode editMode) {
		super(activity, editMode, true);
		areaCode = "shr_sti";
	}

	@Override
	public View getSeekBarLayout() {
		// This lookup succeeds only after the controller has inflated the HSV color stub.
		View textBottomColorSeekBarLayout = owner.findViewById(R.id.text_bottom_hsv_color_inflated_id);
		return textBottomColorSeekBarLayout;
	}

	@Override
	public void setFillTypeEnabled(final boolean forceInit) {
		hsvColorPickerAdapter.setColorPickerType(false, true);
		hsvColorPickerAdapter.setColorList(hsvFillHistoryColorList);
		hsvColorPickerAdapter.notifyDataSetChanged();
	}
}
