/*
 * Binds section downloads to frames. Paths, URLs, item class and DAOs come from
 * SectionDownloadRecorder.FRAME, and FrameOverviewBo is the bean marked dirty after a download.
 */
package jp.quatenex.linecamera.android.resource.service;

import android.content.Context;

import jp.quatenex.linecamera.android.resource.bo.FrameOverviewBo;
import jp.quatenex.linecamera.android.resource.model.frame.FrameSectionDetail;

public class FrameSectionDownloadServiceImpl extends AbstractSectionDownloadService<FrameSectionDetail>
		implements FrameSectionDownloadService {

	public FrameSectionDownloadServiceImpl(Context context) {
		super(context, SectionDownloadRecorder.FRAME);
	}

	@Override
	Class<?> getOverviewBoClass() {
		return FrameOverviewBo.class;
	}
}
