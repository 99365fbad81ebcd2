/*
 * Supplies one square ImageView per entry of HomeBgProperties.BACKGROUD_ITEMS, in array order, and
 * frames the cell whose value equals selectedValue. The controller moves the frame through
 * setSelectedValue, which redraws the grid.
 */
package jp.quatenex.linecamera.android.common.home.background;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.home.model.HomeBgProperties;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;

/**
 * The home background choices of the settings grid; the selected one is framed.
 */
public class HomeBgGridAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Starting at -1 frames the skin background cell until a value is set.
	 */
	private int selectedValue = -1;

	public HomeBgGridAdapter(Context context) {
		this.context = context;
	}

	void setSelectedValue(int value) {
		selectedValue = value;
		notifyDataSetChanged();
	}

	/**
	 * The item of the selected value; the skin background item when none matches.
	 */
	public HomeBgGridItem getSelectedItem() {
		for (HomeBgGridItem item : HomeBgProperties.BACKGROUD_ITEMS) {
			if (item.value == selectedValue) {
				return item;
			}
		}
		return HomeBgProperties.BACKGROUD_ITEMS[0];
	}

	@Override
	public int getCount() {
		return HomeBgProperties.BACKGROUD_ITEMS.length;
	}

	@Override
	public Object getItem(int position) {
		return HomeBgProperties.BACKGROUD_ITEMS[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused only when it is an ImageView; otherwise a new one is made.
		ImageView iv = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		int size = context.getResources().getDimensionPixelSize(R.dimen.theme_bg_grid_photo_thumb_width);
		iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		HomeBgGridItem item = HomeBgProperties.BACKGROUD_ITEMS[position];
		iv.setImageResource(item.thumbResId);
		boolean selected = item.value == selectedValue;
		// Padding shrinks the picture so the background colour shows as a frame; for example, a
		// 120 px cell gets 10 px on each side.
		int pad = selected ? size / 12 : 0;
		iv.setPadding(pad, pad, pad, pad);
		// Unselected cells get a transparent background, so a reused cell loses an old frame.
		iv.setBackgroundColor(selected ? SkinHelper.getColorFromAttr(R.attr.color_p1_06, Color.GREEN) : Color.TRANSPARENT);
		return iv;
	}
}
