package jp.quatenex.linecamera.android.activity;

import android.view.View;
import android.widget.ImageView;

import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.resource.model.AbstractSectionSummary;

/**
 * Reorders the sections of a stamp shop tab. A section's icon sits on its background colour.
 */
public class StampShopSectionOrderActivity extends AbstractShopSectionOrderActivity {

	@Override
	public ResourceType getResourceType() {
		return ResourceType.STAMP;
	}

	@Override
	public void updateImageView(View rootView, ImageView faceIcon, AbstractSectionSummary section) {
		faceIcon.setBackgroundColor(section.getBackgroundColorCode());
	}
}
