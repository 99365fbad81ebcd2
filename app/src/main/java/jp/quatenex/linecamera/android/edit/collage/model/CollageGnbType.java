package jp.quatenex.linecamera.android.edit.collage.model;

import jp.quatenex.linecamera.android.edit.model.EditType;

/**
 * Which collage tab of the editor's GNB is active: the layout list, the detail menu, or none.
 */
public enum CollageGnbType {
	NO_COLLAGE, LIST, DETAIL;

	public static CollageGnbType getCollageGnbType(EditType editType) {
		if (editType == EditType.COLLAGE_LIST) {
			return LIST;
		} else if (editType == EditType.COLLAGE_DETAIL) {
			return DETAIL;
		}
		return NO_COLLAGE;
	}
}
