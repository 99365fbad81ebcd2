package jp.quatenex.linecamera.android.resource.model.stamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.linecamera.android.resource.dao.HistoryDao.HistoryDaoItem;
import jp.quatenex.linecamera.android.edit.helper.SectionDateHelper;
import jp.quatenex.linecamera.android.resource.model.Store;

/**
 * Everything the stamp shop lists: categories, their sections, the paid stores, and the my-stamp
 * histories with their new marks.
 */
public class StampOverviewContainer {
	public List<StampCategory> categories = new ArrayList<StampCategory>();
	public List<Store> stores = new ArrayList<Store>();
	/** The stamps of each section whose detail is stored (the stamp table) or that is AUTO, by section id. */
	public Map<Long, List<Stamp>> sectionStamps = new HashMap<Long, List<Stamp>>();
	private List<HistoryDaoItem> histories = Collections.emptyList();

	public boolean isEmpty() {
		return categories.isEmpty();
	}

	public StampCategory getCategoryById(String categoryId) {
		for (StampCategory category : categories) {
			if (category.id != null && category.id.equals(categoryId)) {
				return category;
			}
		}
		return null;
	}

	/** Null when no category holds the section. */
	public String getCategoryIdBySectionId(long sectionId) {
		for (StampCategory category : categories) {
			for (StampSectionSummary summary : category.getSectionSummaries()) {
				if (summary.getSectionId() == sectionId) {
					return category.id;
				}
			}
		}
		return null;
	}

	/** Every section once, in category order. */
	public Map<Long, StampSectionSummary> getSectionSummaryMap() {
		Map<Long, StampSectionSummary> map = new LinkedHashMap<Long, StampSectionSummary>();
		for (StampCategory category : categories) {
			for (StampSectionSummary summary : category.getSectionSummaries()) {
				if (!map.containsKey(summary.getSectionId())) {
					map.put(summary.getSectionId(), summary);
				}
			}
		}
		return map;
	}

	/** The stamp with the id among the stored sections and the representatives, or null. */
	public Stamp getStampById(String stampId) {
		for (List<Stamp> stamps : sectionStamps.values()) {
			for (Stamp stamp : stamps) {
				if (stampId.equals(stamp.id)) {
					return stamp;
				}
			}
		}
		for (StampSectionSummary summary : getSectionSummaryMap().values()) {
			for (Stamp stamp : summary.downloadableRepresentativeStamps) {
				if (stampId.equals(stamp.id)) {
					return stamp;
				}
			}
		}
		return null;
	}

	/** The stamps to fetch in the background, by id: stored sections' and representatives. */
	public HashMap<String, Stamp> getStampMapForBgDownload() {
		HashMap<String, Stamp> map = new HashMap<String, Stamp>();
		for (List<Stamp> stamps : sectionStamps.values()) {
			for (Stamp stamp : stamps) {
				map.put(stamp.id, stamp);
			}
		}
		for (StampSectionSummary summary : getSectionSummaryMap().values()) {
			for (Stamp stamp : summary.downloadableRepresentativeStamps) {
				map.put(stamp.id, stamp);
			}
		}
		return map;
	}

	public List<Store> getStores() {
		return stores;
	}

	public List<HistoryDaoItem> getHistories() {
		return histories;
	}

	public void setHistories(List<HistoryDaoItem> histories) {
		this.histories = histories;
	}

	/**
	 * True when a section or a store still shows its new mark.
	 */
	public boolean isNewmarkVisible() {
		Date now = new Date();
		for (StampSectionSummary summary : getSectionSummaryMap().values()) {
			if (SectionDateHelper.isNewMarkVisible(summary, now)) {
				return true;
			}
		}
		for (Store store : stores) {
			if (store.isNewmarkVisible()) {
				return true;
			}
		}
		return false;
	}
}
