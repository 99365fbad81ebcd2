package jp.quatenex.linecamera.android.common.model;

/**
 * States of a shop item's download button.
 */
public enum DownloadButtonType {
	GONE,
	FREE_DOWNLOAD,
	DISABLE_DOWNLOAD,
	DOWNLOADING,
	DOWNLOADED
}
