/*
 * Keeps a floating header, added to the list's parent and hidden at first, in step with the list's
 * scrolling. Each scroll delta reruns update, which shows the header only while the first visible
 * item is a folding header and the listener's updateFloatingView agrees. A tap asks the listener
 * which set the header stands for, primes the fold animation, lets the listener change the list,
 * scrolls back to the set and refreshes the header with the clicked flag. activate and deactivate
 * switch this on and off.
 */
package jp.quatenex.linecamera.android.common.widget.horizontallist;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A floating header over the left edge of a folding list: while the first shown item belongs to
 * a set, the header (made by the listener) stays pinned there. Tapping it scrolls back to the set
 * and folds or unfolds it.
 */
public class FoldingHeaderController {

	public interface FoldingHeaderControllerListener {
		View initFloatingView();

		int updateListForFold(int index);

		int getSubListSize(int index);

		boolean updateFloatingView(View firstVisibleItemView, ViewGroup floatingHeader, int scrollAmount, boolean floatingHeaderClicked);

		boolean isFoldingHeaderView(View itemView);

		HorizontalListView.ScrollPosition getFloatingViewOriginalIndex(ViewGroup floatingHeader);

		void onScrollFinished();
	}

	private final HorizontalListView listView;
	private final FoldingAnimationCtrl animationCtrl;
	private final FoldingHeaderControllerListener listener;
	private ViewGroup floatingHeader;
	private boolean active = true;

	public FoldingHeaderController(Activity owner, HorizontalListView listView, FoldingAnimationCtrl animationCtrl,
			FoldingHeaderControllerListener listener) {
		this.listView = listView;
		this.animationCtrl = animationCtrl;
		this.listener = listener;
		View header = listener.initFloatingView();
		// The header is added only when both views are ViewGroups; otherwise floatingHeader stays
		// null and update does nothing, though the scroll listener below is still set.
		if (header instanceof ViewGroup && listView.getParent() instanceof ViewGroup) {
			floatingHeader = (ViewGroup) header;
			((ViewGroup) listView.getParent()).addView(floatingHeader, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			floatingHeader.setVisibility(View.GONE);
			floatingHeader.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onHeaderClicked();
				}
			});
		}
		// This replaces any scroll listener already on the list; scroll finish goes straight to
		// the listener.
		listView.setOnScrollListener(new HorizontalListView.OnScrollListener() {
			@Override
			public void onScrolled(int scrollX, int delta) {
				update(delta, false);
			}

			@Override
			public void onScrollFinished() {
				FoldingHeaderController.this.listener.onScrollFinished();
			}
		});
	}

	private void update(int scrollAmount, boolean clicked) {
		if (floatingHeader == null) {
			return;
		}
		if (!active || listView.getChildCount() == 0) {
			floatingHeader.setVisibility(View.GONE);
			return;
		}
		int index = listView.getFirstVisibleScrollPosition().index;
		// The list keeps one child per adapter item, so the item index is also the child index.
		View first = listView.getChildAt(index);
		boolean visible = listener.isFoldingHeaderView(first)
				&& listener.updateFloatingView(first, floatingHeader, scrollAmount, clicked);
		floatingHeader.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void onHeaderClicked() {
		HorizontalListView.ScrollPosition position = listener.getFloatingViewOriginalIndex(floatingHeader);
		int subListSize = listener.getSubListSize(position.index);
		// prepareFoldAnimation reads the child width at this position, so it runs before the
		// listener updates the list.
		animationCtrl.prepareFoldAnimation(position.index, subListSize);
		listener.updateListForFold(position.index);
		// If the list has too few children or no width yet, the position waits until the next
		// layout.
		listView.setScrollPosition(position);
		update(0, true);
	}

	public void activate() {
		active = true;
		update(0, false);
	}

	public void deactivate() {
		active = false;
		if (floatingHeader != null) {
			floatingHeader.setVisibility(View.GONE);
		}
	}
}
