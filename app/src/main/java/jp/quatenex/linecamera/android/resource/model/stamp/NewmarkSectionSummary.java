package jp.quatenex.linecamera.android.resource.model.stamp;

import java.util.Date;

import jp.quatenex.linecamera.android.resource.model.SectionMeta;

/**
 * A section listed only for its new mark, with the section meta the mark is read against.
 */
public class NewmarkSectionSummary {
	public long sectionId;
	public Date newMarkDate;
	private SectionMeta sectionMeta;

	/** Null when the device stores nothing about the section. */
	public SectionMeta getSectionMeta() {
		return sectionMeta;
	}

	public void setSectionMeta(SectionMeta sectionMeta) {
		this.sectionMeta = sectionMeta;
	}
}
