/*
 * Frame variant of the shop section detail page; the shared base class is told it shows frame
 * resources.
 */
package jp.quatenex.linecamera.android.activity;

import jp.quatenex.linecamera.android.common.model.ResourceType;

/**
 * The detail pages of frame sections.
 */
public class FrameShopSectionDetailActivity extends AbstractShopSectionDetailActivity {

	@Override
	public ResourceType getResourceType() {
		return ResourceType.FRAME;
	}
}
