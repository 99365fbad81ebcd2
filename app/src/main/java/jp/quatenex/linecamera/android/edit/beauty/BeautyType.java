package jp.quatenex.linecamera.android.edit.beauty;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.edit.model.EditType;

/**
 * The beauty screen's tabs: each opens its edit type's bottom layout and shows its own panel
 * (viewId): the edit type's layout, or for the two touch tabs the one touch panel, whose row of
 * buttons lists the tab's touch tools.
 */
public enum BeautyType {
	SKIN(EditType.BEAUTY_SKIN, EditType.BEAUTY_SKIN.viewId, null),
	FACE(EditType.BEAUTY_FACE, EditType.BEAUTY_FACE.viewId, null),
	EYES(EditType.BEAUTY_EYES, EditType.BEAUTY_EYES.viewId, null),
	TOUCH_SHAPE(EditType.BEAUTY_TOUCH_SHAPE, R.id.beauty_touch_tab_layout, new TouchOperationUIType[] {
			TouchOperationUIType.TOUCH_SLIM, TouchOperationUIType.TOUCH_MAGNIFY,
			TouchOperationUIType.TOUCH_MINIFY, TouchOperationUIType.TOUCH_VOLUMIZE }),
	TOUCH_SKIN(EditType.BEAUTY_TOUCH_SKIN, R.id.beauty_touch_tab_layout, new TouchOperationUIType[] {
			TouchOperationUIType.TOUCH_WHITEN, TouchOperationUIType.TOUCH_BLEMISH,
			TouchOperationUIType.TOUCH_DARK_CIRCLE }),
	COLOR(EditType.BEAUTY_COLOR, EditType.BEAUTY_COLOR.viewId, null);

	public final EditType editType;
	public final int viewId;
	/** The touch tools of a touch tab, null for the other tabs. */
	public final TouchOperationUIType[] touchOperationUITypes;

	private BeautyType(EditType editType, int viewId, TouchOperationUIType[] touchOperationUITypes) {
		this.editType = editType;
		this.viewId = viewId;
		this.touchOperationUITypes = touchOperationUITypes;
	}

	/** The tab shown in the given edit type's layout, null for the edit tabs. */
	public static BeautyType getBeautyType(EditType editType) {
		for (BeautyType type : values()) {
			if (type.editType == editType) {
				return type;
			}
		}
		return null;
	}
}
