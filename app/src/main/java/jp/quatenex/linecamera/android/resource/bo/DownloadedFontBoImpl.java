/*
 * Removes a downloaded font: first its files in the downloaded-font folder, then its database row.
 */
package jp.quatenex.linecamera.android.resource.bo;

import java.io.File;

import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.resource.helper.FileHelper;
import jp.quatenex.linecamera.android.resource.model.font.FontType;

public class DownloadedFontBoImpl implements DownloadedFontBo {

	@Override
	public void cancelDownload(long fontId) {
		deleteFontFiles(fontId);
		DBContainer.instance().downloadedFontDao.delete(fontId);
	}

	/** Deletes the downloaded font files of the font, named "{fontId}{extension}". */
	static void deleteFontFiles(long fontId) {
		File[] fonts = FontType.DOWNLOADED.getDir().listFiles();
		// listFiles gives null when the folder is missing or unreadable; in that case there is
		// nothing to delete.
		if (fonts == null) {
			return;
		}
		// The dot keeps font 1 from matching "12.ttf".
		String prefix = fontId + ".";
		for (File font : fonts) {
			if (font.getName().startsWith(prefix)) {
				FileHelper.deleteFiles(font);
			}
		}
	}
}
