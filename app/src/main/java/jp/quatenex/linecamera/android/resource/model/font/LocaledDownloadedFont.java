package jp.quatenex.linecamera.android.resource.model.font;

import java.io.File;

/**
 * A font that is on the device, with the file it was saved as.
 */
public class LocaledDownloadedFont extends LocaledFont {
	public String filename;

	public File getFontFile() {
		if (filename != null) {
			return new File(FontType.DOWNLOADED.getDir(), filename);
		}
		return GenericFont.fontPath(FontType.DOWNLOADED, getFontFormat(), String.valueOf(getId()));
	}

	private static final long serialVersionUID = 1L;
}
