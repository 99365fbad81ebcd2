package jp.quatenex.linecamera.android.edit.listener;

import jp.quatenex.linecamera.android.edit.filter.FilterModel;

/**
 * Told when a filter's thumbnail has been rendered.
 */
public interface OnThumbnailListener {
	void onThumbnailCompleted(FilterModel type);
}
