package jp.quatenex.linecamera.android.resource.model.stamp;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab of the stamp shop and its sections.
 */
public class StampCategory {
	public String id;
	public List<StampSectionSummary> sectionSummaries = new ArrayList<StampSectionSummary>();

	public List<StampSectionSummary> getSectionSummaries() {
		return sectionSummaries;
	}
}
