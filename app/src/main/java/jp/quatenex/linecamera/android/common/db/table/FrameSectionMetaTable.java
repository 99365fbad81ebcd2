/*
 * Section metadata table for frames; only its resource type, FRAME, is set here, and the rest is
 * inherited.
 */
package jp.quatenex.linecamera.android.common.db.table;

import jp.quatenex.linecamera.android.common.model.ResourceType;

public class FrameSectionMetaTable extends BaseSectionMetaTable {

	public FrameSectionMetaTable() {
	}

	@Override
	public ResourceType getResourceType() {
		return ResourceType.FRAME;
	}
}
