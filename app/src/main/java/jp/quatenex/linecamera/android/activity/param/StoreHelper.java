package jp.quatenex.linecamera.android.activity.param;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.linecamera.android.resource.bo.StampOverviewBo;
import jp.quatenex.linecamera.android.resource.model.stamp.Stamp;
import jp.quatenex.linecamera.android.resource.model.stamp.StampOverviewContainer;

/**
 * Store lookups for picked stamps.
 */
public class StoreHelper {

	/** The shop category that lists the stamp's section, or null when no loaded category does. */
	public static String getCategoryIdByStamp(Stamp stamp) {
		StampOverviewBo bo = BeanContainerImpl.instance().getNullableBean(StampOverviewBo.class);
		StampOverviewContainer container = bo == null ? null : bo.getContainer();
		return container == null ? null : container.getCategoryIdBySectionId(stamp.sectionId);
	}
}
