/*
 * Looks up the subviews of one RecyclerView cell once, when the holder is created, so an adapter
 * can bind data without repeating findViewById. The fields are public and are set directly from
 * the view ids. Any id missing from the inflated layout leaves its field null. Each cast has to
 * match the view type declared in the layout, or construction throws ClassCastException.
 */
package jp.quatenex.linecamera.android.gallery.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.quatenex.linecamera.android.R;

public class ImageViewHolder extends RecyclerView.ViewHolder {
	public RelativeLayout imageLayout;
	public View failLayout;
	public ImageView image;
	public ImageView imageSelect;
	public ImageView imageExpand;
	public ImageView videoMarkImage;
	public TextView videoDuration;

	public ImageViewHolder(View itemView) {
		super(itemView);

		imageLayout = (RelativeLayout)itemView.findViewById(R.id.image_layout);
		failLayout = itemView.findViewById(R.id.load_fail);
		image = (ImageView)itemView.findViewById(R.id.image);
		imageSelect = (ImageView)itemView.findViewById(R.id.image_select);
		imageExpand = (ImageView)itemView.findViewById(R.id.image_expand);
		videoMarkImage = (ImageView)itemView.findViewById(R.id.video_mark);
		videoDuration = (TextView)itemView.findViewById(R.id.video_duration);
	}
}
