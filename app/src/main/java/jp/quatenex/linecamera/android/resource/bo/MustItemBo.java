package jp.quatenex.linecamera.android.resource.bo;

import jp.quatenex.linecamera.android.common.model.ResourceType;

/**
 * Items that need an action first (a serial from a bought product, a page view, a review).
 */
public interface MustItemBo {
	/** Records locally that the section's action is done. */
	void setItemValid(ResourceType resourceType, long sectionId, boolean valid);

	/** Asks the server whether the serial belongs to the section; a valid one is recorded. */
	boolean isSerialValid(ResourceType resourceType, long sectionId, String serial) throws Exception;
}
