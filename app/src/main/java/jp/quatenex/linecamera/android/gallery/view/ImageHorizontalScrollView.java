/*
 * Shows a horizontal strip of square thumbnails for the items in a MediaSet. init(activity) must
 * run first: the owner supplies the inflater, Glide context and animations, and refresh() does
 * nothing until init has run. addItem and removeItem change the set and add or remove one
 * thumbnail in the inner bottom_detail_horizontal_scroll_layout container. setMediaSet rebuilds
 * every thumbnail unless the new set holds the same content URIs in the same order. Scrolling
 * fades a separate indicator image in the owner activity.
 */
package jp.quatenex.linecamera.android.gallery.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.gallery.media.MediaItem;
import jp.quatenex.linecamera.android.gallery.media.MediaSet;

public class ImageHorizontalScrollView extends HorizontalScrollView {

	/**
	 * 42 dp converted to pixels; Glide decodes each thumbnail at this square size.
	 */
	private static final int THUMB_SIZE = GraphicUtils.dipsToPixels(42.0F);

	private MediaSet mediaSet = new MediaSet();
	private Activity owner;
	private boolean inited = false;

	private OnClickListener imageClickListener;
	private OnClickListener delBtnClickListener;


	public ImageHorizontalScrollView(Context context) {
		super(context);
	}

	public ImageHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	public void init(Activity activity) {
		owner = activity;

		inited = true;
	}

	/**
	 * The size is read before adding, so the first item put into an empty set appears without
	 * animation and every later one animates.
	 */
	public void addItem(MediaItem item) {
		int numItems = mediaSet.size();

		mediaSet.addItem(item);

		LayoutInflater inflater = (LayoutInflater)owner.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		ViewGroup layout = (ViewGroup)getChildAt(0).findViewById(R.id.bottom_detail_horizontal_scroll_layout);
		addView(inflater, layout, item, numItems > 0);

		// scroll to right edge
		fullScrollToRight();
	}

	/**
	 * The view to remove is found by comparing tags, not by index in the set.
	 */
	public void removeItem(MediaItem item) {
		mediaSet.removeItem(item);

		ViewGroup layout = (ViewGroup)getChildAt(0).findViewById(R.id.bottom_detail_horizontal_scroll_layout);
		removeView(layout, item);
	}

	public MediaSet getMediaSet() {
		return mediaSet;
	}

	public void setMediaSet(MediaSet mediaSet) {
		// A null set on either side counts as zero items.
		int currNumItems = this.mediaSet == null ? 0 : this.mediaSet.size();
		int numItems = mediaSet == null ? 0 : mediaSet.size();

		// do nothing if modify nothing
		if (this.mediaSet != null && mediaSet != null) {
			List<MediaItem> currItemList = this.mediaSet.getItems();
			List<MediaItem> newItemList = mediaSet.getItems();

			if (currNumItems == numItems) {
				boolean equals = true;

				for (int i = 0; i < currNumItems; i++) {
					String currItemUrl = currItemList.get(i).mContentUri;
					String newItemUrl = newItemList.get(i).mContentUri;

					if (! currItemUrl.equals(newItemUrl)) {
						equals = false;
						break;
					}
				}

				if (equals) {
					return;
				}
			}
		}

		this.mediaSet = mediaSet;
		refresh();

		// Only a growth of exactly one item, for example from 3 to 4, scrolls to the newest
		// thumbnail. Larger jumps and removals keep the current scroll position.
		if (numItems - currNumItems == 1) {
			fullScrollToRight();
		}
	}

	private void fullScrollToRight() {
		// do scroll to right edge
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				ImageHorizontalScrollView.this.fullScroll(ImageHorizontalScrollView.FOCUS_RIGHT);
			}
		});
	}

	public void setOnDelBtnClickListener(OnClickListener listener) {
		delBtnClickListener = listener;
	}

	public void setOnImageClickListener(OnClickListener listener) {
		imageClickListener = listener;
	}

	public void releaseBitmap() {
	}


	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		// The largest horizontal scroll offset is the content width minus the visible width.
		int maxScrollX = getChildAt(0).getMeasuredWidth() - getMeasuredWidth();

		ImageView detailScrollableImg = (ImageView)owner.findViewById(R.id.bottom_detail_horizontal_scrollable_img);
		if (detailScrollableImg != null) {
			// Alpha is the scroll distance left to the right edge divided by the indicator's
			// width, clamped to 0–1. For example, with a maximum of 300, a scroll of 260 and a
			// width of 80, the result is 40/80 = 0.5. At the right edge the indicator is fully
			// transparent.
			float alpha = (float)(maxScrollX - getScrollX()) / (float)detailScrollableImg.getMeasuredWidth();
			if (alpha > 1) {
				alpha = 1;

			} else if (alpha < 0) {
				alpha = 0;
			}

			detailScrollableImg.setAlpha(alpha);
		}
	}

	/**
	 * Clears the container and re-adds every item with no animation.
	 */
	private void refresh() {
		if (inited) {
			int i = 0;
			int count = mediaSet == null ? 0 : mediaSet.size();
			LayoutInflater inflater = (LayoutInflater)owner.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			ViewGroup layout = (ViewGroup)findViewById(R.id.bottom_detail_horizontal_scroll_layout);
			layout.removeAllViews();

			for (i = 0; i < count; i++) {
				addView(inflater, layout, mediaSet.getItem(i), false);
			}

		}
	}

	/**
	 * Listeners are attached when the view is created, so listeners set later only reach
	 * thumbnails created afterwards, such as on the next refresh().
	 */
	private void addView(LayoutInflater inflater, ViewGroup parent, MediaItem item, boolean anim) {
		View view = inflater.inflate(R.layout.gallery_bottom_detail_scroll_image_item, null);
		parent.addView(view);

		// set image
		ImageView imgView = (ImageView)view.findViewById(R.id.bottom_detail_scroll_img_item);

		// removeView finds the thumbnail by this tag, so it is set whichever listeners are used.
		view.setTag(item);
		if(imageClickListener != null) {
			view.setOnClickListener(imageClickListener);
		}

		// if use delete button
		if (delBtnClickListener != null) {
			// Both the delete button and its row carry the item as a tag, so a click handler can
			// tell which item was hit.
			ImageView delBtn = (ImageView)view.findViewById(R.id.bottom_detail_scroll_del_btn);
			delBtn.setTag(item);
			delBtn.setOnClickListener(delBtnClickListener);

			ResType.IMAGE.apply(delBtn, Option.DEFAULT, new StyleGuide[]{StyleGuide.BG01_07, StyleGuide.FG01_01});
		}

        // Loads by content URI, scaled to THUMB_SIZE square and center-cropped.
        Glide.with(owner).load(item.mContentUri).asBitmap().override(THUMB_SIZE, THUMB_SIZE).centerCrop().into(imgView);

		if (anim) {
			Animation a = AnimationUtils.loadAnimation(owner, R.anim.gallery_multi_select_bottom_image_enable);
			view.startAnimation(a);
		}
	}

	/**
	 * A child matches only when both its content URI and its external-entry flag equal the item's.
	 * Only the first match is removed.
	 */
	private void removeView(ViewGroup parent, MediaItem item) {
		int count = parent.getChildCount();

		for (int i = 0; i < count; i++) {
			ImageView imgView = (ImageView)parent.getChildAt(i).findViewById(R.id.bottom_detail_scroll_img_item);
			if (imgView != null) {
				MediaItem tagItem = (MediaItem)parent.getChildAt(i).getTag();
				String itemUrl = item.mContentUri;
				String tagItemUrl = tagItem.mContentUri;
				// match both the URI and the external entry flag
				if (itemUrl.equals(tagItemUrl) && item.mIsExternalEntryImageItem == tagItem.mIsExternalEntryImageItem) {
					// The image is detached before the view is removed from the container.
					imgView.setImageBitmap(null);
					parent.removeViewAt(i);
					break;
				}
			}
		}
	}

	/**
	 * Rebuilds all thumbnails from the current set.
	 */
	public void restoreBitmap() {
		refresh();
	}
}
