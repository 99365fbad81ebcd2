package jp.quatenex.linecamera.android.resource.bo;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;

import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.resource.dao.SectionMetaDao;
import jp.quatenex.linecamera.android.resource.model.AbstractMarketAwareSection;
import jp.quatenex.linecamera.android.resource.model.ResultContainer;
import jp.quatenex.linecamera.android.resource.model.frame.FrameOverviewContainer;

public class FrameOverviewBoImpl extends AbstractSectionOverviewBo<FrameOverviewContainer> implements FrameOverviewBo {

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
}
