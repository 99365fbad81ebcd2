/*
 * Connects FastScrollCtrl's jump buttons to a RecyclerView, turning its scroll state, first
 * visible item and adapter size into the values the base class compares.
 */
package jp.quatenex.linecamera.android.edit.controller;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageButton;

/**
 * FastScrollCtrl for a RecyclerView with a linear layout.
 */
public class RecyclerViewFastScrollCtrl extends FastScrollCtrl {

	private final RecyclerView listView;

	public RecyclerViewFastScrollCtrl(RecyclerView listView, ImageButton scrollLeft, ImageButton scrollRight) {
		super(scrollLeft, scrollRight);
		this.listView = listView;
	}

	@Override
	protected int getIdleState() {
		return RecyclerView.SCROLL_STATE_IDLE;
	}

	@Override
	protected void smoothScrollToPosition(int jumpTo, int moveTo) {
		// Jumps straight to jumpTo first, so the smooth scroll only has to cover the last few
		// items to moveTo.
		listView.scrollToPosition(jumpTo);
		listView.smoothScrollToPosition(moveTo);
	}

	@Override
	protected int getFirstVisiblePosition() {
		RecyclerView.LayoutManager lm = listView.getLayoutManager();
		if (lm instanceof LinearLayoutManager) {
			// findFirstVisibleItemPosition gives a negative value when nothing is laid out; this
			// is raised to 0 so the start button stays hidden.
			return Math.max(0, ((LinearLayoutManager) lm).findFirstVisibleItemPosition());
		}
		// Layout managers other than LinearLayoutManager count as being at the start.
		return 0;
	}

	@Override
	protected int getCount() {
		// With no adapter the list counts as empty.
		return listView.getAdapter() == null ? 0 : listView.getAdapter().getItemCount();
	}
}
