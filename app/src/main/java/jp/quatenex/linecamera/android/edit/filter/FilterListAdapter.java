/*
 * Binds the filter list's rows from FilterListModel, which decides each position's row type, the
 * filter it holds, whether it is a favourite and which position is selected. Division rows and
 * filter rows are inflated from different layouts. Thumbnails are drawn by the ThumbnailMaker when
 * one is given, and otherwise taken from each filter's preset drawable.
 */
package jp.quatenex.linecamera.android.edit.filter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.helper.NewMarkHelper;
import jp.quatenex.linecamera.android.common.model.NewMarkType;

/**
 * The filter list's rows as FilterListModel lays them out. Thumbnails come from the maker, or are
 * the preset pictures when there is none (the camera's live list).
 */
public class FilterListAdapter extends RecyclerView.Adapter<FilterThumbViewHolder> {

	private final FilterListModel model;
	private final ThumbnailMaker thumbnailMaker;

	public FilterListAdapter(FilterListModel model, ThumbnailMaker thumbnailMaker) {
		this.model = model;
		this.thumbnailMaker = thumbnailMaker;
	}

	@Override
	public int getItemViewType(int position) {
		return model.getViewType(position);
	}

	@Override
	public FilterThumbViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Every row type other than DIVISION uses the filter item layout.
		int layout = viewType == FilterListModel.DIVISION ? R.layout.filter_thumb_division : R.layout.filter_thumb_item;
		View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
		return new FilterThumbViewHolder(view);
	}

	@Override
	public void onBindViewHolder(FilterThumbViewHolder holder, int position) {
		FilterListModel.FilterItem item = model.positionToFilterItem(position);
		// A position with no filter item is left exactly as inflated.
		if (item == null) {
			return;
		}
		FilterModel filter = item.filter;
		holder.filterId = filter.getTypeId();
		// Each view is checked for null before use, as a row's layout may not contain it.
		if (holder.thumb != null) {
			if (thumbnailMaker != null) {
				thumbnailMaker.loadThumbnail(holder.thumb, filter);
			} else {
				holder.thumb.setImageResource(filter.getThumbDrawableRes());
			}
		}
		if (holder.name != null) {
			holder.name.setText(filter.getFilterNameResourceId());
		}
		// Selection is shown by both the highlight and the icon, taken from the model's selected
		// position at bind time.
		boolean selected = position == model.getSelectedPosition();
		setVisible(holder.selected, selected);
		setVisible(holder.selectedIcon, selected);
		// The detail view is always hidden on binding.
		setVisible(holder.detail, false);
		setVisible(holder.b612, filter.isB612Filter());
		setVisible(holder.newMark, NewMarkHelper.instance().isNewMarkVisible(filter.getTypeId(), NewMarkType.FILTER));
		if (holder.favorite != null) {
			// A non-favourite's star is hidden by zero scale and alpha instead of by visibility;
			// favoriteLayout is expected whenever favorite is present.
			holder.favorite.setScaleX(item.favorite ? 1f : 0f);
			holder.favorite.setScaleY(item.favorite ? 1f : 0f);
			holder.favoriteLayout.setAlpha(item.favorite ? 1f : 0f);
		}
	}

	private static void setVisible(View view, boolean visible) {
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public int getItemCount() {
		return model.getListSize();
	}
}
