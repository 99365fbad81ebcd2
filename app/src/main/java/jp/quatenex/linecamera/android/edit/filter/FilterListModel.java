/*
 * Maps rows of a filter thumbnail list to filters and back. Row 0 is always the original filter.
 * When there are n favorites, rows 1..n show them in stored order, row n+1 is a divider, and every
 * later row r shows filters[r-n-1]. With no favorites, row r shows filters[r]. Favorites live in
 * one process-wide enum singleton that is loaded from preferences once and written back by sync.
 * The selection keeps both a row and the resolved item, so refresh can move the row after the
 * favorites change.
 */
package jp.quatenex.linecamera.android.edit.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quatenex.common.android.utils.model.BaseStateModel;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.preference.CameraStatePreferenceAsyncImpl;

public class FilterListModel extends BaseStateModel {

	/**
	 * Every model instance shares this singleton, so a favorite change made through one model is
	 * seen by all of them.
	 */
	public FavoriteListHolder holder = FavoriteListHolder.INSTANCE;
	/**
	 * Resolved to pixels once, when the class is first loaded.
	 */
	public static int FILTER_OPACITY_HEIGHT = GraphicUtils.getDimensionPixelSize(R.dimen.filter_opacity_layout_height);
	private FilterItem selectedItem;
	private int selectedPosition;
	private boolean opacityMode;
	
	
	public static final int ORIGINAL = 1;
	public static final int FAVORITE = 2;
	public static final int DIVISION = 3;
	public static final int NORMAL = 4;
	
	public enum FavoriteListHolder {

		INSTANCE;
		
		/**
		 * Favorite filter ids in display order. getFavoriteIdList hands out this live list, so
		 * changes show at once but reach preferences only after sync.
		 */
		public List<Integer> list = new ArrayList<Integer>();
		public FilterModel[] filters = FilterModel.values();
		/**
		 * Maps each filter id to its ordinal, which is its index in filters.
		 */
		public HashMap<Integer, Integer> idMap = new HashMap<Integer, Integer>();

		private FavoriteListHolder() {
			for(FilterModel item : filters) {
				idMap.put(item.id, item.ordinal());
			}
			List<Integer> pref = CameraStatePreferenceAsyncImpl.instance().getFilterFavoriteList();
			// Stored ids that no longer match any filter are dropped, so every id in list has an
			// entry in idMap.
			for (Integer id : pref) {
				if(idMap.containsKey(id)) {
					list.add(id);
				}
			}
		};
		
		public void sync() {
			CameraStatePreferenceAsyncImpl.instance().setFilterFavoriteList(list);
		}
	}
	
	public void sync() {
		holder.sync();
	}
	
	public static class FilterItem {
		
		public FilterModel filter;
		public boolean favoriteArea;
		public boolean favorite;

		public FilterItem() {
		}

		public FilterItem(FilterModel filter, boolean favoriteArea) {
			this.filter = filter;
			this.favoriteArea = favoriteArea;
		}
	}
	
	public FilterListModel() {

	}
	
	/**
	 * Example: 30 filters and 2 favorites give 30 + 2 + 1 = 33 rows, the extra one being the
	 * divider.
	 */
	public int getListSize() {
		
		int favoriteSize = getFavoriteIdList().size();
		if(favoriteSize <= 0) {
			return FilterModel.values().length;
		} else {
			return FilterModel.values().length + favoriteSize + 1;
		}
	}
	
	public int getViewType(int position) {
		if(position == 0) {
			return ORIGINAL;
		}
		int favoriteSize = getFavoriteIdList().size();
		// Example with 2 favorites: rows 1 and 2 are FAVORITE, row 3 is DIVISION and rows from 4
		// on are NORMAL.
		if(favoriteSize == 0 || position > favoriteSize + 1) {
			return NORMAL;
		} else if(position < favoriteSize + 1){
			//favorite
			return FAVORITE;
		} else {
			//division
			return DIVISION;
		}
		
	}
	
	
	
	/**
	 * ids of the favorite filters, in display order
	 */
	public List<Integer> getFavoriteIdList() {
		return holder.list;
	}
	
	/**
	 * Recomputes the row of the stored item after the favorites change. Returns true only when
	 * that row differs from the current one.
	 */
	public boolean refresh() {
		if (selectedItem == null) {
			return false;
		}
		
		int position = filterItemToPosition(selectedItem);
		return setSelectedPosition(position);
	}
	
	public int filterItemToPosition(FilterItem item) {
		if (item == null || item.filter.isOriginal()) {
			return 0;
		} else {
			// A favorite-area item whose id has left the favorites falls back to its row in the
			// normal area.
			if (item.favoriteArea) {
				List<Integer> favoriteIdList = getFavoriteIdList();
				int idx = favoriteIdList.indexOf(item.filter.id);
				if (idx >= 0) {
					return idx + 1;
				}
			} 
			return filterModelToPosition(item.filter);
		}
	}
	
	public int filterModelToPosition(FilterModel filterModel) {
		if (filterModel == null || filterModel.isOriginal()) {
			return 0;
		} else {
			int idx = holder.idMap.get(filterModel.id);
			// Example: ordinal 5 with 2 favorites gives row 5 + 3 = 8, which positionToFilterItem
			// maps back to filters[8 - 2 - 1] = filters[5].
			return idx + (holder.list.isEmpty() ? 0 : holder.list.size() + 1);
		}
	}
	
	/**
	 * opacity window mode
	 */
	public void toggleOpacityMode() {
		setOpacityMode(!opacityMode);
	}
	
	public void setOpacityMode(boolean bl) {
		this.opacityMode = bl;
	}
	
	public boolean getOpacityMode() {
		return opacityMode;
	}
	
	public FilterItem positionToFilterItem(int position) {
		
		int type = getViewType(position);
		if(type == DIVISION) {
			return null;
		}
		// A DIVISION row has already returned null above, so callers must handle null. Row 0
		// leaves favorite false.
		FilterItem filteritem = new FilterItem();
		filteritem.favoriteArea = type == FAVORITE;
		
		if (position == 0) {
			filteritem.filter = FilterModel.ORIGINAL;
		} else {
			if(type == FAVORITE) {
				// Favorite rows start at 1, so row r reads favorite index r-1.
				int filterId = getFavoriteIdList().get(position - 1);
				filteritem.filter = holder.filters[holder.idMap.get(filterId)];
			} else {
				int size = getFavoriteIdList().size();
				if(size == 0) {
					filteritem.filter = holder.filters[position];
				} else {
					// Normal rows begin at n+2, so they start at filters[1]. Index 0 is never
					// reached from here and row 0 shows ORIGINAL.
					filteritem.filter = holder.filters[position - size - 1];
				}
			}
			// Set for both areas, so a normal-area row can still show that its filter is a
			// favorite.
			filteritem.favorite = getFavoriteIdList().contains(filteritem.filter.id);
		}
		return filteritem; 
	}
	
	public int getSelectedPosition() {
		return selectedPosition;
	}
	
	public FilterModel getCurrentFilter() {
		FilterItem selected = positionToFilterItem(selectedPosition);
		// A divider row has no filter, so it is reported as ORIGINAL.
		return selected == null ? FilterModel.ORIGINAL : selected.filter; 
	}

	public boolean setSelectedPosition(int position) {
		// Selecting the same row again returns false and does not re-resolve selectedItem.
		if (selectedPosition == position) {
			return false;
		}
		selectedPosition = position;
		selectedItem = positionToFilterItem(position);
		return true;
	}
}
