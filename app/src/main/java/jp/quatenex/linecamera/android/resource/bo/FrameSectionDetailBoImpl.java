/*
 * Frame version of the section detail loader. The path and the recorder both come from
 * SectionDownloadRecorder.FRAME, so the URLs, folders and meta rows all refer to the same frame
 * sections.
 */
package jp.quatenex.linecamera.android.resource.bo;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import jp.quatenex.linecamera.android.resource.model.ResultContainer;
import jp.quatenex.linecamera.android.resource.model.frame.FrameSectionDetail;
import jp.quatenex.linecamera.android.resource.service.SectionDownloadRecorder;

public class FrameSectionDetailBoImpl extends AbstractSectionDetailBo<FrameSectionDetail> {

	@Override
	String getUrlPath() {
		return SectionDownloadRecorder.FRAME.urlPath;
	}

	@Override
	Type getResultContainerType() {
		// The anonymous TypeToken keeps the generic argument that erasure would otherwise drop.
		return new TypeToken<ResultContainer<FrameSectionDetail>>() {
		}.getType();
	}

	@Override
	SectionDownloadRecorder getRecorder() {
		return SectionDownloadRecorder.FRAME;
	}
}
