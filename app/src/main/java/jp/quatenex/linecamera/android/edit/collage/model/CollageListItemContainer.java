package jp.quatenex.linecamera.android.edit.collage.model;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the collage layout list as the list view shows it: free layouts first, then one set per
 * frame count followed by its layouts unless the set is folded.
 */
public class CollageListItemContainer {
	private static final String PARAM_FOLDED = "collageListFoldedSets";

	private final List<CollageListItem> allItems = new ArrayList<CollageListItem>();
	private final List<CollageListItem> visibleItems = new ArrayList<CollageListItem>();

	public void init(List<CollageLayoutModel> layoutList) {
		allItems.clear();
		CollageLayoutSet currentSet = null;
		for (CollageLayoutModel model : layoutList) {
			if (model.isGridLayoutType()) {
				if (currentSet == null || currentSet.getFrameSize() != model.getFrameSize()) {
					currentSet = new CollageLayoutSet(model.getFrameSize(), false);
					allItems.add(currentSet);
				}
				currentSet.subList.add(model);
			}
			allItems.add(model);
		}
		updateVisibleList();
	}

	private void updateVisibleList() {
		visibleItems.clear();
		CollageLayoutSet currentSet = null;
		for (CollageListItem item : allItems) {
			if (item.isLayoutSet()) {
				currentSet = (CollageLayoutSet) item;
				visibleItems.add(item);
			} else if (currentSet == null || !currentSet.subList.contains(item) || !currentSet.isFolded()) {
				visibleItems.add(item);
			}
		}
	}

	public CollageListItem getVisible(int index) {
		if (index < 0 || index >= visibleItems.size()) {
			return null;
		}
		return visibleItems.get(index);
	}

	public int getVisibleLength() {
		return visibleItems.size();
	}

	public int getSubListSize(CollageLayoutSet set) {
		return set.subList.size();
	}

	/**
	 * Toggles the fold of the set at the visible index and returns the number of items shown or
	 * hidden by it.
	 */
	public int updateListForFold(int index) {
		CollageListItem item = getVisible(index);
		if (item == null || !item.isLayoutSet()) {
			return 0;
		}
		CollageLayoutSet set = (CollageLayoutSet) item;
		set.setFolded(!set.isFolded());
		updateVisibleList();
		return set.subList.size();
	}

	public void onSaveInstanceState(Bundle outState) {
		ArrayList<Integer> folded = new ArrayList<Integer>();
		for (CollageListItem item : allItems) {
			if (item.isLayoutSet() && ((CollageLayoutSet) item).isFolded()) {
				folded.add(item.getFrameSize());
			}
		}
		outState.putIntegerArrayList(PARAM_FOLDED, folded);
	}

	/**
	 * Returns whether a saved folding state was found and applied.
	 */
	public boolean onRestoreInstanceState(Bundle savedState) {
		ArrayList<Integer> folded = savedState.getIntegerArrayList(PARAM_FOLDED);
		if (folded == null) {
			return false;
		}
		for (CollageListItem item : allItems) {
			if (item.isLayoutSet()) {
				((CollageLayoutSet) item).setFolded(folded.contains(item.getFrameSize()));
			}
		}
		updateVisibleList();
		return true;
	}
}
