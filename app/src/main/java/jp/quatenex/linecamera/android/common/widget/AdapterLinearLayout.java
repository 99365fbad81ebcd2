/*
 * Keeps one child view per data item, in list order. Each refresh asks the adapter for the view at
 * every position, passing in the child already there so it can be reused, swaps in any different
 * view it returns, and removes children past the end of the list. Adapter and data may be set in
 * either order, and nothing is built until an adapter is present.
 */
package jp.quatenex.linecamera.android.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A LinearLayout whose children the adapter makes from a data list, one per item; a tap on a
 * child is reported with its item. Children are reused when the data changes.
 */
public class AdapterLinearLayout<T> extends LinearLayout {

	public interface Adapter<T> {
		View getView(View convertView, T item, ViewGroup parent);

		void onClick(T item);
	}

	private Adapter<T> adapter;
	private List<T> data = new ArrayList<T>();

	public AdapterLinearLayout(Context context) {
		super(context);
	}

	public AdapterLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(Adapter<T> adapter) {
		this.adapter = adapter;
		refresh();
	}

	public void setData(T[] items) {
		setData(Arrays.asList(items));
	}

	public void setData(List<T> items) {
		// The list is copied, so later changes to the caller's list or array only show after
		// another setData.
		this.data = new ArrayList<T>(items);
		refresh();
	}

	private void refresh() {
		if (adapter == null) {
			return;
		}
		for (int i = 0; i < data.size(); i++) {
			final T item = data.get(i);
			View convertView = i < getChildCount() ? getChildAt(i) : null;
			View v = adapter.getView(convertView, item, this);
			// A different view replaces the child at i; when there was no child, i equals the
			// child count, so addView appends it.
			if (v != convertView) {
				if (convertView != null) {
					removeViewAt(i);
				}
				addView(v, i);
			}
			// The listener is set again on every refresh so that a reused child reports its
			// current item rather than an older one.
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					adapter.onClick(item);
				}
			});
		}
		while (getChildCount() > data.size()) {
			removeViewAt(getChildCount() - 1);
		}
	}
}
