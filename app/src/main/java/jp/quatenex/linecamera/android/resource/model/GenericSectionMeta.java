package jp.quatenex.linecamera.android.resource.model;

/**
 * What the app stores about a built-in section (histories, brushes, font lists): whether it is
 * folded and the item it was folded at.
 */
public class GenericSectionMeta {
	public long sectionId;
	public boolean folded;
	public String foldedItemName;

	public GenericSectionMeta() {
	}

	public GenericSectionMeta(long sectionId, boolean folded) {
		this.sectionId = sectionId;
		this.folded = folded;
	}

	public GenericSectionMeta(long sectionId, String foldedItemName) {
		this.sectionId = sectionId;
		this.foldedItemName = foldedItemName;
	}

	public long getSectionId() {
		return sectionId;
	}
}
