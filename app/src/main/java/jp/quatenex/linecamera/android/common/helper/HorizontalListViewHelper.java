package jp.quatenex.linecamera.android.common.helper;

import android.view.View;
import android.widget.Adapter;

/**
 * Item gaps of horizontal lists: every item but the last gets the gap on its right.
 */
public class HorizontalListViewHelper {

	public static void adjustPaddingBetweenItems(Adapter adapter, int position, View itemView, int gap) {
		int right = position < adapter.getCount() - 1 ? gap : 0;
		itemView.setPadding(itemView.getPaddingLeft(), itemView.getPaddingTop(), right, itemView.getPaddingBottom());
	}
}
