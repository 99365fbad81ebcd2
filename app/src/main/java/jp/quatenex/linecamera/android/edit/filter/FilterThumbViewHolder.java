/*
 * Caches the child views of one filter thumbnail row, looking each one up once when the holder is
 * built, and applies skin styling to the favorite badge. Layouts without a favorite view skip that
 * styling. Views missing from a layout are left as whatever findViewById returns, so the fields
 * are not guaranteed to be set.
 */
package jp.quatenex.linecamera.android.edit.filter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;

import me.grantland.widget.AutofitTextView;

public class FilterThumbViewHolder extends RecyclerView.ViewHolder {
	
	public int filterId;
	public FrameLayout favoriteLayout;
	public ImageView favorite;
	public ImageView newMark;
	public ImageView thumb;
	public AutofitTextView name;
	public View b612;
	public View selected;
	public View detail;
	public View selectedIcon;

    public FilterThumbViewHolder(View itemView) {
    	super(itemView);
		favoriteLayout = (FrameLayout) itemView.findViewById(R.id.filter_thumb_favorite_layout);
    	favorite = (ImageView) itemView.findViewById(R.id.filter_thumb_favorite);
    	newMark = (ImageView) itemView.findViewById(R.id.filter_thumb_newmark);
		// Only layouts that contain the favorite icon get the background and icon styling.
		if (favorite != null) {
			ResType.BG.apply(favoriteLayout, Option.DEFAULT, StyleGuide.BG01_01);
			ResType.IMAGE.apply(favorite, Option.DEFAULT, StyleGuide.P1_01);
		}
    	thumb = (ImageView) itemView.findViewById(R.id.filter_thumb_image);
    	name = (AutofitTextView) itemView.findViewById(R.id.filter_thumb_name);
    	b612 = itemView.findViewById(R.id.filter_thumb_b612);
    	selected = itemView.findViewById(R.id.filter_thumb_selected);
    	detail = itemView.findViewById(R.id.filter_thumb_detail_icon);
    	selectedIcon= itemView.findViewById(R.id.filter_thumb_selected_icon);
	}
}
