/*
 * Shows each WatermarkType as a thumbnail in declaration order, with position i holding
 * values()[i]. The type passed to selectWatermark is marked selected.
 */
package jp.quatenex.linecamera.android.edit.watermark;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;

public class WatermarkAdapter extends RecyclerView.Adapter<WatermarkAdapter.WatermarkViewHolder> {
	private static final int FIRST_PADDING = GraphicUtils.dipsToPixels(16);
	private static final int ITEM_PADDING = GraphicUtils.dipsToPixels(8);
	private WatermarkType selected = WatermarkType.OFF;

	/**
	 * Positions map directly to enum ordinals, so an index outside 0 to count-1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public WatermarkType getWatermark(int index) {
		return WatermarkType.values()[index];
	}

	public void selectWatermark(WatermarkType watermarkType) {
		selected = watermarkType;
		// Every item is rebound because both the old and the new selection change their selected
		// state.
		notifyDataSetChanged();
	}

	@Override
	public WatermarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_watermark, parent, false);
		return new WatermarkViewHolder(root);
	}

	@Override
	public void onBindViewHolder(WatermarkViewHolder holder, int position) {
		WatermarkType watermarkType = WatermarkType.values()[position];
		holder.thumbnail.setSelected(watermarkType == selected);
		holder.thumbnail.setImageResource(watermarkType.getThumbDrawableId());

		// The first item gets 16 dp on each side and the rest get 8 dp, so the list opens with a
		// wider inset than the gaps between items.
		int padding = position == 0 ? FIRST_PADDING : ITEM_PADDING;
		holder.root.setPadding(padding, 0, padding, 0);
		ResType.IMAGE.apply(holder.thumbnail, Option.DEEPCOPY, StyleGuide.SELECTABLE_FG);
	}

	@Override
	public int getItemCount() {
		return WatermarkType.values().length;
	}

	public static class WatermarkViewHolder extends RecyclerView.ViewHolder {
		public View root;
		public ImageView thumbnail;

		public WatermarkViewHolder(View root) {
			super(root);
			this.root = root;
			thumbnail = (ImageView) root.findViewById(R.id.thumb_image);
		}
	}
}
