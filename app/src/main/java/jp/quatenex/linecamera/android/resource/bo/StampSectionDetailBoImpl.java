/*
 * Stamp version of the section detail loader: both the URL path and the download recorder come
 * from SectionDownloadRecorder.STAMP, and the envelope type makes Gson parse the response as a
 * StampSectionDetail.
 */
package jp.quatenex.linecamera.android.resource.bo;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import jp.quatenex.linecamera.android.resource.model.ResultContainer;
import jp.quatenex.linecamera.android.resource.model.stamp.StampSectionDetail;
import jp.quatenex.linecamera.android.resource.service.SectionDownloadRecorder;

public class StampSectionDetailBoImpl extends AbstractSectionDetailBo<StampSectionDetail> {

	@Override
	String getUrlPath() {
		return SectionDownloadRecorder.STAMP.urlPath;
	}

	@Override
	Type getResultContainerType() {
		return new TypeToken<ResultContainer<StampSectionDetail>>() {
		}.getType();
	}

	@Override
	SectionDownloadRecorder getRecorder() {
		return SectionDownloadRecorder.STAMP;
	}
}
