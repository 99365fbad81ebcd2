package jp.quatenex.linecamera.android.edit.model;

/**
 * The detail (manual edit) button that stamps and frames share.
 */
public interface DetailBtnHolder {
	void setDetailBtnLayout();

	void setDetailBtnVisibility(int visibility);

	void setDetailBtnHighlight(boolean highlight);

	void setDetailBtnClickable(boolean clickable);
}
