package jp.quatenex.linecamera.android.resource.bo;

/**
 * A download changes the overview's data: it is marked dirty with the section to show next.
 */
public interface AbleToSetDirty {
	void setDirty(long sectionId);

	/** True once after each setDirty. */
	boolean getAndClearDirty();

	/** The section id of the last setDirty, once; afterwards TabScrollPosition.NULL_SECTION_ID. */
	long popDirtyId();
}
