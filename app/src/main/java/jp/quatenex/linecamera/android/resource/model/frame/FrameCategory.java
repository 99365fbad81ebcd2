package jp.quatenex.linecamera.android.resource.model.frame;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab of the frame shop and its sections.
 */
public class FrameCategory {
	public String id;
	public List<FrameSectionSummary> sectionSummaries = new ArrayList<FrameSectionSummary>();

	public List<FrameSectionSummary> getSectionSummaries() {
		return sectionSummaries;
	}
}
