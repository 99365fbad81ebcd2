/*
 * Static stamp-shop helpers that read the stamp overview held by StampOverviewBo in the bean
 * container, and change history rows through DBContainer's history DAO.
 * getAllDownloadableStampList flattens sections, stamps and date-time fonts into one download
 * list. getSectionSummaries and getNewmarkVisibility read category data for a tab, and the two
 * history methods run their database work inside a DatabaseAsyncTask. The class keeps no state of
 * its own; each method fetches the overview container afresh.
 */
package jp.quatenex.linecamera.android.edit.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import android.view.View;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.utils.helper.DatabaseAsyncTask;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.helper.HistoryNewmarkHelper;
import jp.quatenex.linecamera.android.edit.adapter.StampShopListAdapter;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.edit.model.ShopTabType;
import jp.quatenex.linecamera.android.edit.model.StampTabType;
import jp.quatenex.linecamera.android.resource.bo.StampOverviewBo;
import jp.quatenex.linecamera.android.resource.dao.HistoryDao;
import jp.quatenex.linecamera.android.resource.model.SaleType;
import jp.quatenex.linecamera.android.resource.model.Store;
import jp.quatenex.linecamera.android.resource.model.attribute.DownloadableItem;
import jp.quatenex.linecamera.android.resource.model.font.DateTimeFont;
import jp.quatenex.linecamera.android.resource.model.stamp.Stamp;
import jp.quatenex.linecamera.android.resource.model.stamp.StampCategory;
import jp.quatenex.linecamera.android.resource.model.stamp.StampOverviewContainer;
import jp.quatenex.linecamera.android.resource.model.stamp.StampSectionSummary;

public class StampShopHelper {
	/**
	 * Builds the background download list in three runs: representative stamps of each non-expired
	 * section, then every stamp from getStampMapForBgDownload, then the fonts of date-time stamps.
	 */
	public static List<? extends DownloadableItem> getAllDownloadableStampList() {
		BeanContainer container = BeanContainerImpl.instance(); 
		StampOverviewBo stampOverviewBo = container.getBean(StampOverviewBo.class);
		StampOverviewContainer stampOverviewContainer = stampOverviewBo.getContainer();
		
		// An empty container yields a new mutable list, while an empty stamp map yields the
		// immutable Collections.emptyList. In that second case, section representatives are not
		// returned either.
		if (stampOverviewContainer.isEmpty()) {
			return new ArrayList<DownloadableItem>();
		}
		HashMap<String, Stamp> stampMap = stampOverviewContainer.getStampMapForBgDownload();
		if (stampMap.isEmpty()) {
			return Collections.emptyList();
		}
		
		List<DownloadableItem> list = new ArrayList<DownloadableItem>();
		for (StampSectionSummary section : stampOverviewContainer.getSectionSummaryMap().values()) {
			if (SectionDateHelper.isDownloadableExpired(section)) continue;
			
			// Paid sections contribute their shop-specific representative set instead of the
			// regular one.
			if (SaleType.PAID.equals(section.saleType)) {
				list.addAll(section.downloadableRepresentativeStampsForShop);
			} else {
				list.addAll(section.downloadableRepresentativeStamps);
			}
		}
		
		list.addAll(stampMap.values());
		
		//Set datetime font
		final ArrayList<String> fontNameAryForDownload = new ArrayList<String>();
		// Each font name is added only once across all date-time stamps, checked by a linear
		// contains. For example, two stamps sharing one font add only the first DateTimeFont seen;
		// other entries are appended as they come.
		for (Stamp stamp : stampMap.values()) {
			if (!stamp.isDateTimeStamp()) continue;
			
			for (DateTimeFont info : stamp.details) {
				if (fontNameAryForDownload.contains(info.font)) {
					continue;
				}
				fontNameAryForDownload.add(info.font);
				list.add(info);
			}
		}
		return list;
	}

	/**
	 * Removes the stamp's STAMP history row in a DatabaseAsyncTask, and in onSucceeded drops the
	 * same stamp from the adapter under the same HistoryType.
	 */
	public static void deleteNormalStampHistory(final Stamp stamp, final StampShopListAdapter adapter) {
		DatabaseAsyncTask task = new DatabaseAsyncTask() {

			@Override
			protected boolean executeDbWork() {
				BeanContainerImpl.instance(); 
				DBContainer db = DBContainer.instance();
				// The param identifies the history row by type and stamp id.
				MyStampHelper.MyStampParam param = new MyStampHelper.MyStampParam.Builder(HistoryType.STAMP, stamp.id).build();
				db.historyDao.removeHistory(param);
				return true;
			}
			
			@Override
			protected void onSucceeded() {
				adapter.remove(stamp, HistoryType.STAMP);
			}
			
			// On failure the adapter is left unchanged.
			@Override
			protected void onFailed() {
			}
		};
		task.execute();
	}
	
	/**
	 * Adds param as a history entry through historyDao; onSucceeded is empty, so no view is
	 * touched here.
	 */
	public static void saveStampSelectionHistory(final MyStampHelper.MyStampParam param) {
		DatabaseAsyncTask task = new DatabaseAsyncTask() {

			@Override
			protected boolean executeDbWork() {
				BeanContainerImpl.instance(); 
				DBContainer db = DBContainer.instance();
				db.historyDao.addHistory(param);
				return true;
			}
			
			@Override
			protected void onSucceeded() {
			}
		};
		task.execute();
	}
	
	/**
	 * Returns the summaries of the category with this id, or an immutable empty list when the id
	 * matches no category.
	 */
	public static List<StampSectionSummary> getSectionSummaries(String categoryId) { 
		BeanContainer container = BeanContainerImpl.instance(); 
		StampOverviewBo stampOverviewBo = container.getBean(StampOverviewBo.class);
		StampOverviewContainer stampOverviewContainer = stampOverviewBo.getContainer();
		StampCategory category = stampOverviewContainer.getCategoryById(categoryId);
		if (category == null) {
			return Collections.emptyList();
		}
		return category.getSectionSummaries();
	}
	
	/**
	 * Returns View.VISIBLE at the first reason found, checking in this order: the history tab's
	 * stored histories, any non-expired section of the tab's category whose new mark shows now,
	 * then, for the paid tab, any store flagged new. Otherwise it returns View.GONE.
	 */
	public static int getNewmarkVisibility(ShopTabType shopTabType) {
		BeanContainer container = BeanContainerImpl.instance(); 
		StampOverviewBo stampOverviewBo = container.getBean(StampOverviewBo.class);
		StampOverviewContainer stampOverviewContainer = stampOverviewBo.getContainer();

		// May be null when the tab's category id is unknown.
		StampCategory stampCategory = stampOverviewContainer.getCategoryById(shopTabType.getCategoryId());
		
		//스탬프 히스토리 뉴마크, 
		if (shopTabType == StampTabType.HISTORY) {
			// On the history tab the mark shows when isMyStampAllNewmarkable accepts the
			// histories; otherwise the checks fall through to the category.
			List<HistoryDao.HistoryDaoItem> historyList = stampOverviewContainer.getHistories();
			if (HistoryNewmarkHelper.isMyStampAllNewmarkable(historyList)) {
				return View.VISIBLE;
			}
		}
		
		// A missing category skips both the section and store checks, so the paid-store check runs
		// only when the paid tab's category exists.
		if (stampCategory != null) {
			for (StampSectionSummary section : stampCategory.getSectionSummaries()) {
				if (SectionDateHelper.isDownloadableExpired(section)) continue;
				if (SectionDateHelper.isNewMarkVisible(section, new Date(System.currentTimeMillis()))) {
					return View.VISIBLE;
				}
			}
			
			//유료 스탬프 뉴마크
			if (shopTabType == StampTabType.PAID) {
				List<Store> paidStoreList = stampOverviewContainer.getStores();
				for (Store store : paidStoreList) {
					if (store.isNewmarkVisible()) {
						return View.VISIBLE;
					}
				}
			}
		}
		return View.GONE;
	}
}
