package jp.quatenex.linecamera.android.resource.bo;

/**
 * Fonts downloaded to the font folder.
 */
public interface DownloadedFontBo {
	/** Removes the font's file and its row. */
	void cancelDownload(long fontId);
}
