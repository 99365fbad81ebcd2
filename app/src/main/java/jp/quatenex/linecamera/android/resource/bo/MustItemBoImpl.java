/*
 * Records and checks must-item actions. It picks the stamp recorder for stamp resources and the
 * frame recorder for every other type.
 */
package jp.quatenex.linecamera.android.resource.bo;

import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.resource.api.MustItemValidateApi;
import jp.quatenex.linecamera.android.resource.service.SectionDownloadRecorder;

public class MustItemBoImpl implements MustItemBo {

	/** The billing facade's virtual-purchase mode: the server is told the serial is a test one. */
	private final boolean virtualValidated;

	public MustItemBoImpl(boolean virtualValidated) {
		this.virtualValidated = virtualValidated;
	}

	private static SectionDownloadRecorder getRecorder(ResourceType resourceType) {
		return resourceType.isStampResource() ? SectionDownloadRecorder.STAMP : SectionDownloadRecorder.FRAME;
	}

	@Override
	public void setItemValid(ResourceType resourceType, long sectionId, boolean valid) {
		getRecorder(resourceType).recordMustItemValid(sectionId, valid);
	}

	@Override
	public boolean isSerialValid(ResourceType resourceType, long sectionId, String serial) throws Exception {
		// The recorder's URL path is sent as the resource type. A server or network error
		// propagates, and nothing is recorded.
		boolean valid = new MustItemValidateApi().validate(getRecorder(resourceType).urlPath, sectionId, serial,
				virtualValidated);
		// Only a valid answer is recorded; an invalid one leaves any earlier record as it is.
		if (valid) {
			setItemValid(resourceType, sectionId, true);
		}
		return valid;
	}
}
