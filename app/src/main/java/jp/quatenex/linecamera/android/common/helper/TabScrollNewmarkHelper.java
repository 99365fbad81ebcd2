/*
 * Keeps, per shop type, the ordered tab list given by initStamp or initFrame and the tabs whose
 * new mark is visible, fed by updateTabInfo. On each scroll doNewmarkVisibleIfNecessary maps every
 * marked tab to a slot of equal width and shows the left or right edge mark when one lies wholly
 * outside the visible range. A shop type must be initialised first, otherwise updates are dropped
 * and no marks show.
 */
package jp.quatenex.linecamera.android.common.helper;

import android.view.View;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import jp.quatenex.linecamera.android.common.model.ShopType;
import jp.quatenex.linecamera.android.edit.model.FrameTabType;
import jp.quatenex.linecamera.android.edit.model.ShopTabType;
import jp.quatenex.linecamera.android.edit.model.StampTabType;

/**
 * New marks on the shop tab bar's scroll ends: the left (right) mark shows while a tab with a new
 * mark is scrolled out to the left (right). Tabs are taken as equally wide, in the order given.
 */
public class TabScrollNewmarkHelper {

	private View leftLayer;
	private View rightLayer;
	private final EnumMap<ShopType, List<ShopTabType>> tabs = new EnumMap<ShopType, List<ShopTabType>>(ShopType.class);
	private final EnumMap<ShopType, List<ShopTabType>> marked = new EnumMap<ShopType, List<ShopTabType>>(ShopType.class);

	public void initNewmarkLayer(View leftLayer, View rightLayer) {
		this.leftLayer = leftLayer;
		this.rightLayer = rightLayer;
	}

	public void initStamp(StampTabType[] types) {
		setTabs(ShopType.STAMP, types);
	}

	public void initFrame(FrameTabType[] types) {
		setTabs(ShopType.FRAME, types);
	}

	private void setTabs(ShopType shopType, ShopTabType[] types) {
		List<ShopTabType> list = new ArrayList<ShopTabType>();
		for (ShopTabType type : types) {
			list.add(type);
		}
		tabs.put(shopType, list);
		marked.put(shopType, new ArrayList<ShopTabType>());
	}

	/**
	 * Hides both marks.
	 */
	public void init() {
		setVisibility(leftLayer, false);
		setVisibility(rightLayer, false);
	}

	public void updateTabInfo(ShopType shopType, ShopTabType tabType, int visibility) {
		List<ShopTabType> list = marked.get(shopType);
		if (list == null) {
			return;
		}
		// Removing first keeps each tab at most once, so reporting VISIBLE twice does not
		// duplicate it and any other visibility clears it.
		list.remove(tabType);
		if (visibility == View.VISIBLE) {
			list.add(tabType);
		}
	}

	public void doNewmarkVisibleIfNecessary(ShopType shopType, int left, int width, int contentWidth) {
		List<ShopTabType> all = tabs.get(shopType);
		List<ShopTabType> list = marked.get(shopType);
		boolean showLeft = false;
		boolean showRight = false;
		if (all != null && !all.isEmpty() && contentWidth > 0) {
			int tabWidth = contentWidth / all.size();
			for (ShopTabType type : list) {
				int index = all.indexOf(type);
				if (index < 0) {
					continue;
				}
				// Example: contentWidth 500 over 5 tabs gives width 100; with left 150 and width
				// 200, tab 0 (0 to 100) lights the left mark, tab 4 (400 to 500) the right, and
				// tab 1, partly visible, neither.
				int tabLeft = index * tabWidth;
				if (tabLeft + tabWidth <= left) {
					showLeft = true;
				} else if (tabLeft >= left + width) {
					showRight = true;
				}
			}
		}
		setVisibility(leftLayer, showLeft);
		setVisibility(rightLayer, showRight);
	}

	private static void setVisibility(View v, boolean visible) {
		if (v != null) {
			v.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
}
