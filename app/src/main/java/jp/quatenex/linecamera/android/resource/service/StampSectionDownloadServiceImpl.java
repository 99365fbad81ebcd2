/*
 * Binds section downloads to stamps. Paths, URLs, item class and DAOs come from
 * SectionDownloadRecorder.STAMP, and StampOverviewBo is the bean marked dirty after a download.
 */
package jp.quatenex.linecamera.android.resource.service;

import android.content.Context;

import jp.quatenex.linecamera.android.resource.bo.StampOverviewBo;
import jp.quatenex.linecamera.android.resource.model.stamp.StampSectionDetail;

public class StampSectionDownloadServiceImpl extends AbstractSectionDownloadService<StampSectionDetail>
		implements StampSectionDownloadService {

	public StampSectionDownloadServiceImpl(Context context) {
		super(context, SectionDownloadRecorder.STAMP);
	}

	@Override
	Class<?> getOverviewBoClass() {
		return StampOverviewBo.class;
	}
}
