package jp.quatenex.linecamera.android.common.skin;

import jp.quatenex.linecamera.android.common.attribute.ViewFindableById;

/**
 * Applies a screen's list of skin resource items to the views found through its owner.
 */
public class SkinBuilder {

	private final ViewFindableById findableById;
	private final ResourceItem[] items;

	public SkinBuilder(ViewFindableById findableById, ResourceItem[] items) {
		this.findableById = findableById;
		this.items = items;
	}

	public void apply() {
		for (ResourceItem item : items) {
			item.apply(findableById);
		}
	}
}
