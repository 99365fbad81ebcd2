package jp.quatenex.linecamera.android.edit.attribute;

import jp.quatenex.linecamera.android.edit.model.TabScrollPosition;

/**
 * A list that finds the row of a saved scroll position.
 */
public interface ItemPositionAware {
	int getItemPosition(TabScrollPosition currentScrollPosition);
}
