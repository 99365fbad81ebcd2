/*
 * Finds the selected frame's row among the list's attached child views and has the frame maker
 * redraw that row's frame image. Nothing happens until init has supplied the list.
 */
package jp.quatenex.linecamera.android.edit.frame;

import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

/**
 * Keeps the frame list's thumbnail of the selected frame in step with its colour adjustment
 * (brightness, hue, saturation, transparency).
 */
public class FrameBhstController {
	private final FrameModel frameModel;
	private final FrameMaker frameMaker;
	private RecyclerView listView;
	private ImageView dummyFrameView;

	public FrameBhstController(FrameModel frameModel, FrameMaker frameMaker) {
		this.frameModel = frameModel;
		this.frameMaker = frameMaker;
	}

	public void init(RecyclerView listView, ImageView dummyFrameView) {
		this.listView = listView;
		this.dummyFrameView = dummyFrameView;
	}

	/**
	 * Redraws the selected frame's thumbnail with its adjustment applied.
	 */
	public void updateBHSTThumbBitmap() {
		// Returns early when there is no list yet, no selected frame, or the list has a different
		// adapter.
		if (listView == null || !frameModel.isFrameSelected() || !(listView.getAdapter() instanceof FrameListAdapter)) {
			return;
		}
		FrameListAdapter adapter = (FrameListAdapter) listView.getAdapter();
		for (int i = 0; i < listView.getChildCount(); i++) {
			RecyclerView.ViewHolder holder = listView.getChildViewHolder(listView.getChildAt(i));
			if (holder instanceof FrameListAdapter.ViewHolder) {
				FrameListAdapter.ViewHolder frameHolder = (FrameListAdapter.ViewHolder) holder;
				if (frameHolder.frame != null && frameHolder.frame.equals(frameModel.getSelectedFrame())) {
					// Passes true as the third argument, where the adapter's bind passes false;
					// the first matching row ends the search.
					frameMaker.downloadThumbnail(dummyFrameView, frameHolder.frame, true, frameHolder.thumbFrame);
					return;
				}
			}
		}
		// The selected frame's row is not attached, so the whole list is rebound and the adapter's
		// bind loads the thumbnail.
		adapter.notifyDataSetChanged();
	}
}
