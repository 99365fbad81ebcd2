package jp.quatenex.linecamera.android.edit.helper;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.utils.helper.DatabaseAsyncTask;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.edit.adapter.FrameShopListAdapter;
import jp.quatenex.linecamera.android.edit.model.FrameTabType;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.edit.model.ShopTabType;
import jp.quatenex.linecamera.android.resource.bo.FrameOverviewBo;
import jp.quatenex.linecamera.android.resource.model.SaleType;
import jp.quatenex.linecamera.android.resource.model.Store;
import jp.quatenex.linecamera.android.resource.model.attribute.DownloadableItem;
import jp.quatenex.linecamera.android.resource.model.frame.Frame;
import jp.quatenex.linecamera.android.resource.model.frame.FrameCategory;
import jp.quatenex.linecamera.android.resource.model.frame.FrameHistory;
import jp.quatenex.linecamera.android.resource.model.frame.FrameOverviewContainer;
import jp.quatenex.linecamera.android.resource.model.frame.FrameSectionSummary;

/**
 * The frame shop's lookups and history writes, the counterpart of StampShopHelper.
 */
public class FrameShopHelper {

	private static FrameOverviewContainer getContainer() {
		FrameOverviewBo bo = BeanContainerImpl.instance().getNullableBean(FrameOverviewBo.class);
		return bo == null ? null : bo.getContainer();
	}

	/**
	 * The representative frames of non-expired sections (the shop set for paid ones) and every
	 * frame of the sections, for the background download.
	 */
	public static List<? extends DownloadableItem> getAllDownloadableFrameList() {
		FrameOverviewContainer container = getContainer();
		List<DownloadableItem> list = new ArrayList<DownloadableItem>();
		if (container == null || container.isEmpty()) {
			return list;
		}
		for (FrameSectionSummary section : container.getSectionSummaryMap().values()) {
			if (SectionDateHelper.isDownloadableExpired(section)) continue;
			if (SaleType.PAID.equals(section.saleType)) {
				list.addAll(section.downloadableRepresentativeStampsForShop);
			} else {
				list.addAll(section.downloadableRepresentativeFrames);
			}
			list.addAll(section.getFrames());
		}
		return list;
	}

	/** The category's sections; an unknown category gives an immutable empty list. */
	public static List<FrameSectionSummary> getSectionSummaries(String categoryId) {
		FrameOverviewContainer container = getContainer();
		FrameCategory category = container == null ? null : container.getCategoryById(categoryId);
		if (category == null) {
			return Collections.emptyList();
		}
		return category.getSectionSummaries();
	}

	/** The shop category that lists the frame's section, or null. */
	public static String getCategoryIdByFrame(Frame frame) {
		FrameOverviewContainer container = getContainer();
		return container == null ? null : container.getCategoryIdBySectionId(frame.getSectionId());
	}

	/** True when one of the sections is downloaded. */
	public static boolean isDownloadedEitherSection(List<FrameSectionSummary> sectionList) {
		if (sectionList == null) {
			return false;
		}
		for (FrameSectionSummary section : sectionList) {
			if (section.getSectionMeta() != null && section.getSectionMeta().isDownloaded()) {
				return true;
			}
		}
		return false;
	}

	/** The frame button of the edit screen shows a new mark while a section or store does. */
	public static boolean isGnbNewmarkShow() {
		FrameOverviewContainer container = getContainer();
		return container != null && !container.isEmpty() && container.isNewmarkVisible();
	}

	/**
	 * View.VISIBLE when a non-expired section of the tab's category is new, or, on the PAID tab, a
	 * store; otherwise View.GONE.
	 */
	public static int getTabTypeNewmarkVisibility(ShopTabType tabType) {
		FrameOverviewContainer container = getContainer();
		if (container == null || tabType == null) {
			return View.GONE;
		}
		FrameCategory category = container.getCategoryById(tabType.getCategoryId());
		if (category != null) {
			Date now = new Date(System.currentTimeMillis());
			for (FrameSectionSummary section : category.getSectionSummaries()) {
				if (SectionDateHelper.isDownloadableExpired(section)) continue;
				if (SectionDateHelper.isNewMarkVisible(section, now)) {
					return View.VISIBLE;
				}
			}
			if (tabType == FrameTabType.PAID) {
				for (Store store : container.getStores()) {
					if (store.isNewmarkVisible()) {
						return View.VISIBLE;
					}
				}
			}
		}
		return View.GONE;
	}

	/**
	 * Puts the frame at the top of the frame history (stored and in the loaded overview), then runs
	 * onCompleted (on the UI thread, also when the write failed). A frame picked in the shop gets the history new mark.
	 */
	public static void saveFrameSelectionHistory(final Frame frame, final boolean newmarkable, final Runnable onCompleted) {
		DatabaseAsyncTask task = new DatabaseAsyncTask() {

			@Override
			protected boolean executeDbWork() {
				MyStampHelper.MyStampParam param = new MyStampHelper.MyStampParam.Builder(HistoryType.FRAME, frame.getName())
						.setSectionId(frame.getSectionId())
						.setNewmarkable(newmarkable ? 1 : 0)
						.build();
				DBContainer.instance().historyDao.addHistory(param);
				return true;
			}

			@Override
			protected void onSucceeded() {
				FrameOverviewContainer container = getContainer();
				if (container != null) {
					FrameHistory history = container.getFrameHistory();
					history.remove(frame);
					history.add(0, frame);
					while (history.size() > HistoryType.FRAME.max) {
						history.remove(history.size() - 1);
					}
				}
				runCompleted(onCompleted);
			}

			@Override
			protected void onFailed() {
				runCompleted(onCompleted);
			}
		};
		task.execute();
	}

	private static void runCompleted(Runnable runnable) {
		if (runnable != null) {
			runnable.run();
		}
	}

	/** Removes the frame from the stored history, then from the list; on failure nothing changes. */
	public static void deleteNormalFrameHistory(final Frame frame, final FrameShopListAdapter adapter) {
		DatabaseAsyncTask task = new DatabaseAsyncTask() {

			@Override
			protected boolean executeDbWork() {
				MyStampHelper.MyStampParam param = new MyStampHelper.MyStampParam.Builder(HistoryType.FRAME, frame.getName()).build();
				DBContainer.instance().historyDao.removeHistory(param);
				return true;
			}

			@Override
			protected void onSucceeded() {
				FrameOverviewContainer container = getContainer();
				if (container != null) {
					container.getFrameHistory().remove(frame);
				}
				adapter.remove(frame, HistoryType.FRAME);
			}

			@Override
			protected void onFailed() {
			}
		};
		task.execute();
	}
}
