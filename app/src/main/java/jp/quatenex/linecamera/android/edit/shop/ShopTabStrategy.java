/*
 * Sets out what a shop tab activity asks of one shop type: its tabs and child activities, current
 * and previous tab tracking, refreshing and the overview load listener, download service
 * registration, and new-mark visibility.
 */
package jp.quatenex.linecamera.android.edit.shop;

import android.app.Activity;
import android.widget.TabHost;

import java.util.List;

import jp.quatenex.linecamera.android.common.model.ShopType;
import jp.quatenex.linecamera.android.edit.model.ShopTabType;
import jp.quatenex.linecamera.android.resource.bo.OnLoadListener;
import jp.quatenex.linecamera.android.resource.model.attribute.DownloadableItem;

public interface ShopTabStrategy {

	public ShopTabType getCurrentTabType();

	public ShopTabType getPrevTabType();

	public void setCurrentTabType(ShopTabType tabType);

	public void refreshTabs(boolean showProgress);

	public void refreshTabs(boolean showProgress, boolean needToScrollToTop);
	
	public void refreshTabs(boolean showProgress, long sectionId);

	public boolean isEditableTab(ShopTabType tabType);

	public boolean isRestorableTab(ShopTabType tabType);

	public void addChildTabs(TabHost tabHost);

	public ShopType getShopType();

	public Activity getChildActivity(ShopTabType tabType);

	public int getNewmarkVisibility(ShopTabType shopTabType);

	public ShopTabType getShopTabType(String categoryId);

	public ShopTabType[] getShopTabTypeValues();

	public String getTabTag();

	/**
	 * Receives the new-mark visibility computed for a tab. FrameShopTabStrategy calls it from
	 * every getNewmarkVisibility call.
	 */
	public interface OnNewmarkVisiblityChanged {
		public void onChanged(ShopType shopType, ShopTabType tabType, int visibility);
	}

	public String getCurrentCategoryId();

	public OnLoadListener getOverViewLoadListener();

	public List<? extends DownloadableItem> getAllDownloadableShopList(); 

	/**
	 * Pairs with finalDownloadService, which only unregisters a listener that this call
	 * registered.
	 */
	public void initDownloadService();

	public void finalDownloadService();
	
	public ShopTabType getDefaultTabType();

	void previewClose();

}
