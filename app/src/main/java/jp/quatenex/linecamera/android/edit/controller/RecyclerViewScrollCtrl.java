/*
 * Scroll helper for a RecyclerView with a LinearLayoutManager. focusItem picks a move from where
 * an item sits on screen: an item at a visible edge makes the list scroll one step further so its
 * neighbour shows, and an item off screen is brought in by moveToCenter. Scrolls marked non-smooth
 * use a custom LinearSmoothScroller whose duration depends on distance. Any running scroll is
 * stopped first.
 */
package jp.quatenex.linecamera.android.edit.controller;

import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

public class RecyclerViewScrollCtrl {
	private final RecyclerView recyclerView;
	private final LinearLayoutManager layoutManager;
	private final LinearSmoothScroller slowScroller;
	public RecyclerViewScrollCtrl(RecyclerView listView) {
		this.recyclerView = listView;
		layoutManager = (LinearLayoutManager)listView.getLayoutManager();
		// Scroll time is dx / 2, so a 400 px scroll takes 200 ms. The direction comes from the
		// layout manager.
		slowScroller = new LinearSmoothScroller(listView.getContext()) {

			@Override
			protected int calculateTimeForScrolling(int dx) {
				return dx / 2;
			}

			@Override
			public PointF computeScrollVectorForPosition(int targetPosition) {
				return layoutManager.computeScrollVectorForPosition(targetPosition);
			}
		}
		
		;
	}
	public void focusItem(int pos) {
		// An item at the first visible edge scrolls to the one before it. For example, pos 5
		// scrolls to 4, and pos 0 stays at 0. An item at the last edge scrolls to pos + 1, capped
		// at itemCount - 1. An item visible in the middle causes no scroll.
		if (pos == layoutManager.findFirstCompletelyVisibleItemPosition() || pos == layoutManager.findFirstVisibleItemPosition()) {
			smoothScrollToPosition(Math.max(pos - 1, 0), false);
		} else if (pos == layoutManager.findLastCompletelyVisibleItemPosition() || pos == layoutManager.findLastVisibleItemPosition()) {
			smoothScrollToPosition(Math.min(pos + 1, recyclerView.getAdapter().getItemCount() - 1), false);
		} else if (pos < layoutManager.findFirstVisibleItemPosition()) {
			moveToCenter(Math.max(pos, 0), true);
		} else if (pos > layoutManager.findLastVisibleItemPosition()) {
			moveToCenter(Math.min(pos, recyclerView.getAdapter().getItemCount() - 1), true);
		}
	}
	
	public void smoothScrollToPosition (int index, boolean smooth) {
		// Stops any scroll in progress so that a new target replaces it.
		recyclerView.stopScroll();
		if (smooth) {
			// smooth == true uses RecyclerView's default smooth scroll. false still animates, but
			// with slowScroller's timing.
			recyclerView.smoothScrollToPosition(index);
		} else { 
			slowScroller.setTargetPosition(index);
			layoutManager.startSmoothScroll(slowScroller);
		}
	}
	
	public boolean isVisibleItemPosition (int pos) {
		return pos >= layoutManager.findFirstVisibleItemPosition() && pos <= layoutManager.findLastVisibleItemPosition();
	}
	
	public void moveToCenter(int position, boolean smooth) {
		if (!isVisibleItemPosition(position)) {
			// With first 10 and last 15, visibleItemNum is 6 and middlePostion is 15 - 6/2 = 12.
			// Position 20 gives goal 20 + 4 = 24. Position 3 gives 3 - 3 = 0.
			int visibleItemNum = layoutManager.findLastVisibleItemPosition() - layoutManager.findFirstVisibleItemPosition() + 1;
			int middlePostion = layoutManager.findLastVisibleItemPosition() - visibleItemNum / 2;
			int goalPosition;
			
			goalPosition = position > middlePostion ? position + (visibleItemNum - 2) : position - visibleItemNum / 2;
			
			// clamp to the adapter's valid range
			goalPosition = Math.max(Math.min(goalPosition, recyclerView.getAdapter().getItemCount() - 1), 0); 
			
			if (smooth) {
				recyclerView.smoothScrollToPosition(goalPosition);
			} else {
				recyclerView.scrollToPosition(goalPosition);
			}
		}
	}
}
