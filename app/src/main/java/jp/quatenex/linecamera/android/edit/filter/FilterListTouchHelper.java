/*
 * Limits drag and drop in the filter list to favourite rows and applies each move to the model's
 * favourite id order. getMovementFlags allows a drag only on a favourite row, and onMove accepts a
 * drop only onto another favourite row. onMove then swaps the two ids, moves the selection along
 * with the rows and calls the model's sync to store the order. Swiping is never enabled.
 */
package jp.quatenex.linecamera.android.edit.filter;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import java.util.Collections;
import java.util.List;

/**
 * Lets the favourite rows be dragged into another order; the new order is stored at once. Other
 * rows don't move.
 */
public class FilterListTouchHelper extends ItemTouchHelper.Callback {

	private final FilterListModel model;
	private final RecyclerView.Adapter<?> adapter;

	public FilterListTouchHelper(FilterListModel model, RecyclerView.Adapter<?> adapter) {
		this.model = model;
		this.adapter = adapter;
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		// Only favourite rows may be dragged, and only left and right; a 0 swipe flag means
		// onSwiped is never reached.
		if (model.getViewType(viewHolder.getAdapterPosition()) != FilterListModel.FAVORITE) {
			return 0;
		}
		return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
		int from = viewHolder.getAdapterPosition();
		int to = target.getAdapterPosition();
		// Dropping onto any row that is not a favourite is refused, so favourites cannot leave
		// their block.
		if (model.getViewType(to) != FilterListModel.FAVORITE) {
			return false;
		}
		// Favourite rows start at position 1.
		List<Integer> ids = model.getFavoriteIdList();
		// Moving from position 2 to position 3 swaps ids at indexes 1 and 2.
		Collections.swap(ids, from - 1, to - 1);
		// Read before the move, so a selected row that is dragged keeps its selection and a
		// selected target moves to the row that was dragged.
		boolean selectedMoved = model.getSelectedPosition() == from;
		adapter.notifyItemMoved(from, to);
		if (selectedMoved) {
			model.setSelectedPosition(to);
		} else if (model.getSelectedPosition() == to) {
			model.setSelectedPosition(from);
		}
		// Called after every accepted move, so the order is stored step by step during a drag.
		model.sync();
		return true;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
	}

	@Override
	public boolean isLongPressDragEnabled() {
		return true;
	}
}
