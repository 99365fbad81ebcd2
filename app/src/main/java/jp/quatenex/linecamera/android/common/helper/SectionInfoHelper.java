/*
 * Looks up a stamp or frame section summary in the overview bean held by BeanContainerImpl and
 * falls back to a new empty summary of the matching kind, so callers never get null.
 */
package jp.quatenex.linecamera.android.common.helper;

import jp.quatenex.linecamera.android.activity.param.ShopListParam;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.resource.bo.FrameOverviewBo;
import jp.quatenex.linecamera.android.resource.bo.StampOverviewBo;
import jp.quatenex.linecamera.android.resource.model.AbstractSectionSummary;
import jp.quatenex.linecamera.android.resource.model.frame.FrameSectionSummary;
import jp.quatenex.linecamera.android.resource.model.stamp.StampSectionSummary;

import jp.quatenex.android.common.container.BeanContainerImpl;

/**
 * Finds a section's summary in the loaded shop overview. A section not (yet) in the overview
 * gets an empty summary with its id, so detail pages can still load it.
 */
public class SectionInfoHelper {

	public static AbstractSectionSummary findNonNullSectionSummaryById(ResourceType type, long sectionId, ShopListParam categoryModel) {
		AbstractSectionSummary summary;
		if (type.isStampResource()) {
			StampOverviewBo bo = BeanContainerImpl.instance().getNullableBean(StampOverviewBo.class);
			// A missing bean or a container not yet loaded counts as an absent section, the same
			// as a missing map entry.
			summary = bo == null || bo.getContainer() == null ? null : bo.getContainer().getSectionSummaryMap().get(sectionId);
			if (summary == null) {
				summary = new StampSectionSummary();
			}
		} else {
			FrameOverviewBo bo = BeanContainerImpl.instance().getNullableBean(FrameOverviewBo.class);
			summary = bo == null || bo.getContainer() == null ? null : bo.getContainer().getSectionSummaryMap().get(sectionId);
			if (summary == null) {
				summary = new FrameSectionSummary();
			}
		}
		// Only a summary whose id is still 0 takes the requested id; a summary found with its own
		// id keeps it.
		if (summary.sectionId == 0) {
			summary.sectionId = sectionId;
		}
		return summary;
	}
}
