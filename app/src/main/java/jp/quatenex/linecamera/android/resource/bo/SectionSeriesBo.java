package jp.quatenex.linecamera.android.resource.bo;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.resource.model.stamp.StampSectionSummary;

/**
 * The other sections of the series that a section belongs to.
 */
public interface SectionSeriesBo {

	public static class SectionSeries {
		public List<StampSectionSummary> series = new ArrayList<StampSectionSummary>();
	}

	void load(long sectionId, OnLoadListener listener);

	/** The series of the last successful load; empty before it. */
	SectionSeries getSectionSeries();
}
