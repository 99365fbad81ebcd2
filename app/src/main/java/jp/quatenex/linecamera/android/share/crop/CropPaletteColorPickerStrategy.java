/*
 * Adapts the text palette color picker to the share crop screen. It finds its own seek bar layout,
 * and when fill type is enabled it loads the adapter with the fixed palette colors instead of a
 * history list.
 */
package jp.quatenex.linecamera.android.share.crop;

import android.app.Activity;
import android.view.View;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.edit.widget.TextPaletteColorPickerStrategy;

public class CropPaletteColorPickerStrategy extends TextPaletteColorPickerStrategy {

	public CropPaletteColorPickerStrategy(Activity activity, EditMode editMode) {
		super(activity, editMode);
		// These codes tag this picker's usage events under the same "shr_sti" area that the
		// controller uses for its own events.
		areaCode = "shr_sti";
		itemCode = "colorselect";
	}

	@Override
	public View getSeekBarLayout() {
		View textBottomColorSeekBarLayout = owner.findViewById(R.id.text_bottom_palette_color_inflated_id);
		return textBottomColorSeekBarLayout;
	}

	@Override
	public void setFillTypeEnabled(final boolean forceInit) {
		paletteColorPickerAdapter.setColorPickerType(true, true);
		paletteColorPickerAdapter.setColorList(paletteColorList);
		paletteColorPickerAdapter.notifyDataSetChanged();
	}
}
