package jp.quatenex.linecamera.android.resource.model.frame;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.linecamera.android.edit.helper.SectionDateHelper;
import jp.quatenex.linecamera.android.resource.model.Store;

/**
 * Everything the frame shop lists: categories, their sections and frames, the stores, and the
 * frame history.
 */
public class FrameOverviewContainer {
	public List<FrameCategory> categories = new ArrayList<FrameCategory>();
	public List<Store> stores = new ArrayList<Store>();
	private FrameHistory frameHistory = new FrameHistory();

	public boolean isEmpty() {
		return categories.isEmpty();
	}

	public FrameCategory getCategoryById(String categoryId) {
		return getCategoryMap().get(categoryId);
	}

	public HashMap<String, FrameCategory> getCategoryMap() {
		HashMap<String, FrameCategory> map = new HashMap<String, FrameCategory>();
		for (FrameCategory category : categories) {
			map.put(category.id, category);
		}
		return map;
	}

	/** Null when no category holds the section. */
	public String getCategoryIdBySectionId(long sectionId) {
		for (FrameCategory category : categories) {
			for (FrameSectionSummary summary : category.getSectionSummaries()) {
				if (summary.sectionId == sectionId) {
					return category.id;
				}
			}
		}
		return null;
	}

	/** Every section once, in category order. */
	public Map<Long, FrameSectionSummary> getSectionSummaryMap() {
		Map<Long, FrameSectionSummary> map = new LinkedHashMap<Long, FrameSectionSummary>();
		for (FrameCategory category : categories) {
			for (FrameSectionSummary summary : category.getSectionSummaries()) {
				if (!map.containsKey(summary.sectionId)) {
					map.put(summary.sectionId, summary);
				}
			}
		}
		return map;
	}

	/** The frame of any section with that name, or null. */
	public Frame getFrameByName(String name) {
		for (FrameSectionSummary summary : getSectionSummaryMap().values()) {
			for (Frame frame : summary.getFrames()) {
				if (frame.name != null && frame.name.equals(name)) {
					return frame;
				}
			}
		}
		return null;
	}

	public FrameHistory getFrameHistory() {
		return frameHistory;
	}

	public void setFrameHistory(FrameHistory frameHistory) {
		this.frameHistory = frameHistory;
	}

	public List<Store> getStores() {
		return stores;
	}

	/**
	 * True when a section or a store still shows its new mark.
	 */
	public boolean isNewmarkVisible() {
		Date now = new Date();
		for (FrameSectionSummary summary : getSectionSummaryMap().values()) {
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
