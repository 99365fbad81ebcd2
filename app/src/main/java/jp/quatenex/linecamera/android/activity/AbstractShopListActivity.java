package jp.quatenex.linecamera.android.activity;

import android.widget.ImageView;
import android.widget.ListView;
import android.view.View;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.edit.attribute.ItemPositionAware;
import jp.quatenex.linecamera.android.edit.model.TabScrollPosition;
import jp.quatenex.linecamera.android.edit.shop.ShopSectionPopupHandler;
import jp.quatenex.linecamera.android.resource.bo.OnLoadListener;
import jp.quatenex.linecamera.android.resource.model.SectionMeta;

/**
 * A child list of the shop tabs (stamp or frame): its list, the big image it preloads a pick into,
 * its section popup, and the overview load results the tab activity forwards to it.
 */
public abstract class AbstractShopListActivity extends BaseActivity implements OnLoadListener {

	protected ListView listView;
	protected ImageView bigImageView;
	protected ShopSectionPopupHandler popupHandler;
	protected ImageDownloader remoteImageDownloader;
	protected String nClickAreaCode;
	protected final BeanContainer container = BeanContainerImpl.instance();
	/**
	 * When set, only this section's new mark is cleared on pause instead of every shown one.
	 */
	protected SectionMeta sectionMeta;

	public abstract ResourceType getResourceType();

	abstract ItemPositionAware getItemPositionAware();

	/** The padding above a separator row of the list the position points into. */
	abstract int getSeparatorTopPadding(TabScrollPosition scrollPosition);

	public abstract void onClickFadeOutBtn(View v);

	public abstract void onClickPopupBtn(View v);

	public abstract void onClickPopupFoldUnFoldBtn(View v);

	public abstract void onClickPopupDismissBtn(View v);

	protected boolean hasDisableJustOneSectionMeta() {
		return sectionMeta != null;
	}

	protected void clearDisableJustOneSectionMeta() {
		sectionMeta = null;
	}

	/**
	 * Scrolls the list to the section of the position, its separator's top padding just above the
	 * list's top edge.
	 */
	public void updatePosition(TabScrollPosition scrollPosition) {
		ItemPositionAware aware = getItemPositionAware();
		if (aware == null || listView == null) {
			return;
		}
		int position = aware.getItemPosition(scrollPosition);
		listView.setSelectionFromTop(position, -getSeparatorTopPadding(scrollPosition));
	}
}
