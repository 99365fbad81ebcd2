/*
 * Supplies the stamp parts of the section overview loader: where the overview is fetched, how Gson
 * reads its envelope, when it counts as empty, which meta DAO holds the section state, and how
 * sections are reached by id and by category. populate runs the inherited step first and then
 * gathers each section's stamps into sectionStamps, from the database for downloaded sections and
 * from the overview itself for AUTO ones. It also gives each of those stamps its section's
 * download type and adds a purchased category.
 */
package jp.quatenex.linecamera.android.resource.bo;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.edit.model.StampTabType;
import jp.quatenex.linecamera.android.resource.dao.SectionMetaDao;
import jp.quatenex.linecamera.android.resource.model.AbstractMarketAwareSection;
import jp.quatenex.linecamera.android.resource.model.DownloadType;
import jp.quatenex.linecamera.android.resource.model.ResultContainer;
import jp.quatenex.linecamera.android.resource.model.stamp.StampCategory;
import jp.quatenex.linecamera.android.resource.model.stamp.Stamp;
import jp.quatenex.linecamera.android.resource.model.stamp.StampOverviewContainer;
import jp.quatenex.linecamera.android.resource.model.stamp.StampSectionSummary;

public class StampOverviewBoImpl extends AbstractSectionOverviewBo<StampOverviewContainer> implements StampOverviewBo {

	/** Before the first load the overview is an empty one: Home's shop tile reads its new marks at once. */
	public StampOverviewBoImpl() {
		container = new StampOverviewContainer();
	}

	@Override
	String getPath() {
		return "/stamp/overview";
	}

	@Override
	Type getResultContainerType() {
		// The anonymous TypeToken subclass keeps the generic argument, which erasure would
		// otherwise lose, so Gson parses the data as a StampOverviewContainer.
		return new TypeToken<ResultContainer<StampOverviewContainer>>() {
		}.getType();
	}

	@Override
	boolean isEmpty(StampOverviewContainer container) {
		return container.isEmpty();
	}

	@Override
	SectionMetaDao getSectionMetaDao() {
		return DBContainer.instance().stampSectionMetaDao;
	}

	@Override
	Collection<? extends AbstractMarketAwareSection> getSections(StampOverviewContainer container) {
		// Map.values() is a view, so it follows later changes to the section map.
		return container.getSectionSummaryMap().values();
	}

	@Override
	Collection<? extends List<? extends AbstractMarketAwareSection>> getCategorySections(StampOverviewContainer container) {
		// One list per category, in the container's category order.
		List<List<? extends AbstractMarketAwareSection>> lists = new ArrayList<List<? extends AbstractMarketAwareSection>>();
		for (StampCategory category : container.categories) {
			lists.add(category.getSectionSummaries());
		}
		return lists;
	}

	/**
	 * Also joins the stamps of the downloaded sections (the stamp table keeps no download type:
	 * each stamp takes its section's) and of the AUTO ones (their overview entry carries them), and
	 * builds the purchased category of the sections bought.
	 */
	@Override
	void populate(StampOverviewContainer container) {
		super.populate(container);
		// Stored stamps grouped by section id; a downloaded section with no stored stamps gets
		// null here and so gets no sectionStamps entry.
		Map<Long, List<Stamp>> stored = DBContainer.instance().stampSectionDetailDao.getListWithSectionIdMap();
		StampCategory purchased = new StampCategory();
		// The category takes the PURCHASED tab's category id.
		purchased.id = StampTabType.PURCHASED.getCategoryId();
		for (StampSectionSummary section : container.getSectionSummaryMap().values()) {
			// The first test wins: a downloaded section uses its stored stamps even when it is
			// AUTO, and a section that is neither gets null. Example: section 12 is not
			// downloaded, is AUTO and carries three stamps, so those three go under key 12.
			List<Stamp> stamps = section.getSectionMeta().isDownloaded() ? stored.get(section.getSectionId())
					: section.getDownloadType() == DownloadType.AUTO ? section.stamps : null;
			if (stamps != null) {
				for (Stamp stamp : stamps) {
					// This overwrites each stamp's own download type; the list is put into the map
					// as the same object, so the change shows wherever that list is held.
					stamp.downloadType = section.getDownloadType();
				}
				container.sectionStamps.put(section.getSectionId(), stamps);
			}
			if (section.isPurchased()) {
				purchased.sectionSummaries.add(section);
			}
		}
		// The purchased category is added after the server's categories, and only when at least
		// one section is purchased.
		if (!purchased.sectionSummaries.isEmpty()) {
			container.categories.add(purchased);
		}
	}
}
