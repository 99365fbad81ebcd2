package jp.quatenex.linecamera.android.activity;

import android.view.View;
import android.widget.ImageView;

import jp.quatenex.linecamera.android.common.helper.RoundedGradientBgHelper;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.resource.model.AbstractSectionSummary;

/**
 * Reorders the sections of a frame shop tab. A section's icon sits on its background gradient,
 * as in the frame list.
 */
public class FrameShopSectionOrderActivity extends AbstractShopSectionOrderActivity {

	@Override
	public ResourceType getResourceType() {
		return ResourceType.FRAME;
	}

	@Override
	public void updateImageView(View rootView, ImageView faceIcon, AbstractSectionSummary section) {
		faceIcon.setScaleType(ImageView.ScaleType.FIT_XY);
		faceIcon.setBackgroundDrawable(RoundedGradientBgHelper.getDrawable(
				section.getBackgroundColorCode(), section.getEndBackgroundColorCode(), 0));
	}
}
