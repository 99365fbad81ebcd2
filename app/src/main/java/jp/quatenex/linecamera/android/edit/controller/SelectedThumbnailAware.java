package jp.quatenex.linecamera.android.edit.controller;

import android.graphics.Bitmap;

/**
 * Gives the thumbnail of the photo as currently filtered.
 */
public interface SelectedThumbnailAware {
	Bitmap getSelectedThumbnail();
}
