package jp.quatenex.linecamera.android.resource.model.frame;

import java.util.ArrayList;

import jp.quatenex.linecamera.android.resource.model.GenericSectionMeta;

/**
 * The frames used lately, newest first, with the meta of the history section.
 */
public class FrameHistory extends ArrayList<Frame> {
	private GenericSectionMeta sectionMeta;

	public GenericSectionMeta getSectionMeta() {
		return sectionMeta;
	}

	public void setSectionMeta(GenericSectionMeta sectionMeta) {
		this.sectionMeta = sectionMeta;
	}

	private static final long serialVersionUID = 1L;
}
