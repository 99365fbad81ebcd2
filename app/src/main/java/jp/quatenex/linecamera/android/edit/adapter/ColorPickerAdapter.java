/*
 * Builds list rows of color buttons in one of two modes: palette mode, with seven buttons per row
 * and as many rows as the color list needs, or history mode, with four buttons per row and always
 * two rows. getView inflates or reuses a row and resets every button's skin for fill or stroke
 * style. setColorItem then maps each button to colorList through position * columns + i, and
 * either tags, enables and selects it or blanks it once past the end of the list. Clicks go to the
 * one shared listener, which can read the color from the button tag. setColorPickerType re-runs
 * init, and getView re-inflates any recycled row whose button count no longer matches.
 */
package jp.quatenex.linecamera.android.edit.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import java.util.ArrayList;

import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;

public class ColorPickerAdapter extends BaseAdapter {

	/**
	 * In palette mode a colorList entry equal to NATURAL_COLOR draws the picker drawable, and
	 * setting selectedIndex to PALETTE_NATURAL_COLOR_INDEX marks that entry selected.
	 */
	public static final int NATURAL_COLOR = 1;
	public static final int PALETTE_NATURAL_COLOR_INDEX = -1;
	private static final int MAX_HSV_COLOR_HISTORY_ROW = 2;

	private ArrayList<Integer> colorList = new ArrayList<Integer>();
	/**
	 * Flat index into colorList. The initial -1 equals PALETTE_NATURAL_COLOR_INDEX, so a
	 * NATURAL_COLOR entry shows as selected until another index is set.
	 */
	private int selectedIndex = -1;
	
	private boolean isPaletteType;
	private boolean isFillType;
	private int topPadding;
	private View.OnClickListener itemClickListener;
	private int layoutId;
	private int[] itemIdArray;
	private int columnsNum;
	private int themeBgColor;

	/**
	 * init runs here because getCount and getView depend on columnsNum. The theme background color
	 * is read once and later used to spot colors too close to it.
	 */
	public ColorPickerAdapter(
			ArrayList<Integer> colorList,
			boolean isPaletteType,
			boolean isFillType,
			int topPadding,
			View.OnClickListener itemClickListener) {
		this.colorList = colorList;
		this.isPaletteType = isPaletteType;
		this.isFillType = isFillType;
		this.topPadding = topPadding;
		this.itemClickListener = itemClickListener;
		init();
		themeBgColor = SkinHelper.getColorFromAttr(R.attr.color_bg01_01);
	}
	
	private void init() {
		layoutId = getLayoutId();
		itemIdArray = getItemIdArray();
		// Buttons per row: 7 in palette mode, 4 in history mode.
		columnsNum = itemIdArray.length;
	}
	
	private int getLayoutId() {
		return isPaletteType ? R.layout.camera_image_deco_palette_color_item : R.layout.camera_image_deco_hsv_color_picker_history_item;
	}
	
	private int[] getItemIdArray() {
		int[] itemIdArray;
		if (isPaletteType) {
			itemIdArray = new int[] {
					R.id.palette_item_1,
					R.id.palette_item_2,
					R.id.palette_item_3,
					R.id.palette_item_4,
					R.id.palette_item_5,
					R.id.palette_item_6,
					R.id.palette_item_7
					};
		} else {
			itemIdArray = new int[] {
					R.id.hsv_history_item_1,
					R.id.hsv_history_item_2,
					R.id.hsv_history_item_3,
					R.id.hsv_history_item_4};
		}
		return itemIdArray;
	}

	class ViewHolder {
		public View[] layout;
		public ImageButton[] imageBtn;
		public boolean isFillType;
	}

	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * colorList and selectedIndex stay as they are. Rows built earlier with a different column
	 * count are rebuilt in getView through its length check.
	 */
	public void setColorPickerType(boolean isPaletteType, boolean isFillType) {
		if (this.isPaletteType != isPaletteType || this.isFillType != isFillType) {
			this.isPaletteType = isPaletteType;
			this.isFillType = isFillType;
			init();
		}
	}

	/**
	 * Only the reference is replaced; selectedIndex keeps pointing at the same flat index in the
	 * new list.
	 */
	public void setColorList(ArrayList<Integer> colorList) {
		this.colorList = colorList;
	}
	
	@Override
	public int getCount() {
		if (!isPaletteType) {
		  return MAX_HSV_COLOR_HISTORY_ROW;
		} else {
			// Ceiling division: 15 colors in 7 columns give 2 full rows plus 1 leftover, so 3
			// rows. An empty list gives 0 rows.
			int result = colorList.size() / columnsNum;
			int space = colorList.size() % columnsNum;
			if (space > 0) {
				result += 1;
			}
			return result;
		}
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Any recycled view is expected to carry a ViewHolder tag from this adapter.
		if (convertView == null || ((ViewHolder) convertView.getTag()).imageBtn.length != columnsNum) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(layoutId, null);
			holder = new ViewHolder();
			holder.layout = new View[columnsNum];
			holder.imageBtn = new ImageButton[columnsNum];
			for (int i = 0; i < columnsNum; i++) {
				holder.layout[i] = convertView.findViewById(itemIdArray[i]);
				holder.imageBtn[i] = (ImageButton)holder.layout[i].findViewById(R.id.palette_outline);
				if (!isPaletteType) {
					// In history mode layout[i] is narrowed to the inner swatch only after the
					// button has been found, so later setBackgroundColor calls paint that swatch.
					holder.layout[i] = holder.layout[i].findViewById(R.id.color_history_layout);
				}
				ResType.BG.apply(holder.imageBtn[i], Option.DEEPCOPY, StyleGuide.BG01_01);
				ResType.IMAGE.apply(holder.imageBtn[i], Option.DEEPCOPY, StyleGuide.COLOR_SELECTED);
			}
			holder.isFillType = true;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (isPaletteType) {
			updateBackgroundIfNecessary(position, holder);
		} else {
			updateHSVBackgroundIfNecessary(holder);
		}
		setColorItem(position, holder);
		holder.isFillType = isFillType;
		// Only the first row drops the top padding, so the gap appears only between rows.
		if (position == 0) {
			convertView.setPadding(0, 0, 0, 0);
		} else {
			convertView.setPadding(0, topPadding, 0, 0);
		}
		return convertView;
	}

	private void setColorItem(int position, ViewHolder holder) {
		int imageButtonSize = holder.imageBtn.length;
		for (int i = 0; i < imageButtonSize; i++) {
			// For example, row 1 with 7 buttons and i = 2 reads colorList index 9.
			int index = position * imageButtonSize + i;
			if (colorList.size() > index) {
				int color = colorList.get(index);
				holder.imageBtn[i].setTag(color);
				holder.imageBtn[i].setEnabled(true);
				holder.imageBtn[i].setOnClickListener(itemClickListener);
				holder.imageBtn[i].setSelected(selectedIndex == index);
				if (isPaletteType) {
					setPalleteTypeImageResource(holder.layout[i], color);
					if (color == ColorPickerAdapter.NATURAL_COLOR && selectedIndex == ColorPickerAdapter.PALETTE_NATURAL_COLOR_INDEX) {
						holder.imageBtn[i].setSelected(true);
					}
					// Difficult to distinguish the background color
					if (GraphicUtils.isSimilarColor(themeBgColor, color)) {
						// The white-layer drawable chosen for fill or stroke style outlines a
						// swatch that would otherwise blend into the background.
						holder.imageBtn[i].setBackgroundResource(isFillType ? R.drawable.text_color_effect_white_layer : R.drawable.text_color_effect2_white_layer);
						ResType.BG.apply(holder.imageBtn[i], Option.DEEPCOPY, StyleGuide.BG01_01, StyleGuide.BG01_04);
					}
				} else {
					holder.layout[i].setBackgroundColor(color);
					// A selected history swatch keeps its selected look instead of getting the
					// white layer.
					if (GraphicUtils.isSimilarColor(themeBgColor, color) && !holder.imageBtn[i].isSelected()) {
						holder.imageBtn[i].setBackgroundResource(isFillType ? R.drawable.text_color_history_effect_white_layer : R.drawable.text_color_history_effect2_white_layer);
						ResType.BG.apply(holder.imageBtn[i], Option.DEEPCOPY, StyleGuide.BG01_01, StyleGuide.BG01_04);
					}
				}
			} else {
				// Past the end of colorList the cell is cleared, disabled and detached from the
				// listener, so it cannot report a stale color tag.
				holder.layout[i].setBackgroundColor(0);
				holder.imageBtn[i].setEnabled(false);
				holder.imageBtn[i].setOnClickListener(null);
				holder.imageBtn[i].setSelected(false);
				holder.imageBtn[i].setBackgroundResource(isFillType ? R.drawable.text_color_history_effect_none_layer : R.drawable.text_color_history_effect2_none_layer);
				ResType.BG.apply(holder.imageBtn[i], Option.DEEPCOPY, StyleGuide.BG01_01, StyleGuide.BG01_04);
			}
		}
	}

	/**
	 * Resets every palette button to the normal skin for the current fill type, since a reused row
	 * may still carry white-layer or none-layer backgrounds. When the first color is 0, the very
	 * first cell is left untouched.
	 */
	private void updateBackgroundIfNecessary(int position, ViewHolder holder) {
		for (int i = 0; i < columnsNum; i++) {
			if (position == 0 && i == 0 && colorList.get(0) == 0) {
				// Nothing will be done.
				continue;
			}
			if (isFillType) {
				holder.imageBtn[i].setBackgroundResource(R.drawable.text_color_effect_normal_skin_flat);
				holder.imageBtn[i].setImageResource(R.drawable.camera_selector_deco_text_palette_color_btn);
			} else {
				holder.imageBtn[i].setBackgroundResource(R.drawable.text_color_effect2_normal_skin_flat);
				holder.imageBtn[i].setImageResource(R.drawable.camera_selector_deco_text_palette_stroke_color_btn);
			}
			ResType.BG.apply(holder.imageBtn[i], Option.DEEPCOPY, StyleGuide.BG01_01);
			ResType.IMAGE.apply(holder.imageBtn[i], Option.DEEPCOPY, StyleGuide.COLOR_SELECTED);
		}
	}
	
	/**
	 * Does the same reset for history buttons, with no cell skipped.
	 */
	private void updateHSVBackgroundIfNecessary(ViewHolder holder) {
		for (int i = 0; i < columnsNum; i++) {
			if (isFillType) {
				holder.imageBtn[i].setBackgroundResource(R.drawable.text_color_history_effect_normal_skin_flat);
				holder.imageBtn[i].setImageResource(R.drawable.camera_selector_deco_text_hsv_color_history_btn);
			} else {
				holder.imageBtn[i].setBackgroundResource(R.drawable.text_color_history_effect2_normal_skin_flat);
				holder.imageBtn[i].setImageResource(R.drawable.camera_selector_deco_text_hsv_stroke_color_history_btn);
			}
			ResType.BG.apply(holder.imageBtn[i], Option.DEEPCOPY, StyleGuide.BG01_01);
			ResType.IMAGE.apply(holder.imageBtn[i], Option.DEEPCOPY, StyleGuide.COLOR_SELECTED);
		}
	}

	/**
	 * 0 gets the none drawable, NATURAL_COLOR gets the picker drawable, and any other value is
	 * painted as a solid color.
	 */
	private void setPalleteTypeImageResource(View backgroundLayout, int color) {
		switch (color) {
		case 0:
			backgroundLayout.setBackgroundResource(R.drawable.text_color_effect_none_skin_flat);
			break;
		case ColorPickerAdapter.NATURAL_COLOR:
			backgroundLayout.setBackgroundResource(R.drawable.camera_text_color_pickerbtn);
			break;
		default:
			backgroundLayout.setBackgroundColor(color);
			break;
		}
	}
}
