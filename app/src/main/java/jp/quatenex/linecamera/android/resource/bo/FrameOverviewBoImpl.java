package jp.quatenex.linecamera.android.resource.bo;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.resource.dao.SectionMetaDao;
import jp.quatenex.linecamera.android.resource.model.AbstractMarketAwareSection;
import jp.quatenex.linecamera.android.resource.model.ResultContainer;
import jp.quatenex.linecamera.android.resource.model.frame.FrameCategory;
import jp.quatenex.linecamera.android.resource.model.frame.FrameOverviewContainer;
import jp.quatenex.linecamera.android.common.db.GenericSectionType;
import jp.quatenex.linecamera.android.edit.model.BHSTProperties;
import jp.quatenex.linecamera.android.edit.model.FrameTabType;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.resource.dao.HistoryDao;
import jp.quatenex.linecamera.android.resource.model.frame.Frame;
import jp.quatenex.linecamera.android.resource.model.frame.FrameSectionSummary;

public class FrameOverviewBoImpl extends AbstractSectionOverviewBo<FrameOverviewContainer> implements FrameOverviewBo {

	/** Before the first load the overview is an empty one: Home's shop tile reads its new marks at once. */
	public FrameOverviewBoImpl() {
		container = new FrameOverviewContainer();
	}

	@Override
	String getPath() {
		return "/frame/overview";
	}

	@Override
	Type getResultContainerType() {
		return new TypeToken<ResultContainer<FrameOverviewContainer>>() {
		}.getType();
	}

	@Override
	boolean isEmpty(FrameOverviewContainer container) {
		return container.isEmpty();
	}

	@Override
	SectionMetaDao getSectionMetaDao() {
		return DBContainer.instance().frameSectionMetaDao;
	}

	@Override
	Collection<? extends AbstractMarketAwareSection> getSections(FrameOverviewContainer container) {
		return container.getSectionSummaryMap().values();
	}

	@Override
	Collection<? extends List<? extends AbstractMarketAwareSection>> getCategorySections(FrameOverviewContainer container) {
		List<List<? extends AbstractMarketAwareSection>> lists = new ArrayList<List<? extends AbstractMarketAwareSection>>();
		for (FrameCategory category : container.categories) {
			lists.add(category.getSectionSummaries());
		}
		return lists;
	}

	/**
	 * Also joins what the frame tab lists from the device: the frames of downloaded sections (an
	 * AUTO section's come with the overview), each with its section's meta (FrameMaker draws a
	 * downloaded section's frames from the device) and saved colour adjustment, the purchased
	 * category of the sections bought, and the frame history (newest first) with its folding.
	 */
	@Override
	void populate(FrameOverviewContainer container) {
		super.populate(container);
		DBContainer db = DBContainer.instance();
		Map<String, BHSTProperties> details = db.frameDetailDao.getMap();
		FrameCategory purchased = new FrameCategory();
		purchased.id = FrameTabType.PURCHASED.getCategoryId();
		for (FrameSectionSummary section : container.getSectionSummaryMap().values()) {
			if (section.getSectionMeta().isDownloaded()) {
				section.setFrames(db.frameSectionDetailDao.getList(section.sectionId));
			}
			for (Frame frame : section.getFrames()) {
				frame.setSectionMeta(section.getSectionMeta());
				frame.setBhstProperties(details.get(frame.name));
			}
			if (section.isPurchased()) {
				purchased.sectionSummaries.add(section);
			}
		}
		if (!purchased.sectionSummaries.isEmpty()) {
			container.categories.add(purchased);
		}
		for (HistoryDao.HistoryDaoItem item : db.historyDao.getList(HistoryType.FRAME)) {
			Frame frame = container.getFrameByName(item.name);
			if (frame != null) {
				container.getFrameHistory().add(frame);
			}
		}
		container.getFrameHistory().setSectionMeta(db.genercSectionMetaDao.getMap().get(
				GenericSectionType.FRAME_HISTORY.getSectionId()));
	}
}
