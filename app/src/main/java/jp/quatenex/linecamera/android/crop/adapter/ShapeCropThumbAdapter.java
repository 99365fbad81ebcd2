/*
 * Supplies the grid of shape-crop thumbnails, loading every entry of
 * ShapeCropThumbProperties.THUMB_ITEMS into a list when constructed. One index is tracked as
 * selected, and each bound row styles its image as selected and shows its indicator only when its
 * position matches that index. Callers change the selection with setSelectedIndex and read item
 * names by index, since getItem yields nothing useful.
 */
package jp.quatenex.linecamera.android.crop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.crop.model.ShapeCropThumbItem;
import jp.quatenex.linecamera.android.crop.model.ShapeCropThumbProperties;

public class ShapeCropThumbAdapter extends BaseAdapter {
	
	private ArrayList<ShapeCropThumbItem> itemList = new ArrayList<>();
	/**
	 * Starts at 0, so the first thumbnail is selected until setSelectedIndex is called; no range
	 * check is made, and a bad index only fails later in ArrayList.get.
	 */
	private int selectedIndex = 0;
	
	public ShapeCropThumbAdapter(Context context) {
		itemList.clear();
		itemList.addAll(Arrays.asList(ShapeCropThumbProperties.THUMB_ITEMS));
	}
	
	public void setSelectedIndex(int index) {
		selectedIndex = index;
		// Rebinds the visible rows so the previous selection loses its indicator and the new one
		// gains it.
		notifyDataSetChanged();
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	public String getSelectedItemName() {
		ShapeCropThumbItem item = itemList.get(selectedIndex);
		return item.name;
	}
	
	public String getItemName(int index) {
		ShapeCropThumbItem item = itemList.get(index);
		return item.name;
	}
	
	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so item data is read through getItemName or
		// getSelectedItemName instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.camera_shape_crop_thumb_item, null);
            holder = new ViewHolder();
            holder.thumbImage = (ImageView) convertView.findViewById(R.id.shape_crop_thumb_image);
            holder.thumbIndicator = (ImageView) convertView.findViewById(R.id.shape_crop_thumb_indicator);
            // The indicator style is applied once per inflated view, because recycled views keep
            // it and only their per-position state changes below.
            ResType.IMAGE.apply(holder.thumbIndicator, StyleGuide.SIMPLE_SELECTED_FG);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
		ShapeCropThumbItem item = itemList.get(position);
        // Selection state and indicator visibility are reset on every bind, since a recycled view
        // may still carry the state of another position.
        holder.thumbImage.setSelected(position == selectedIndex);
        holder.thumbImage.setImageResource(item.resId);
        ResType.IMAGE.apply(StyleGuide.SELECTABLE_FG2, holder.thumbImage);
        // The item name is stored as the image view's tag, so anything holding only the view can
        // tell which shape it shows.
        holder.thumbImage.setTag(item.name);
		holder.thumbIndicator.setVisibility(
				(position == selectedIndex) ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
	
	class ViewHolder {
		public ImageView thumbImage;
		public ImageView thumbIndicator;
	}

}
