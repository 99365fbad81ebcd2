/*
 * Describes one font by type, format and id, and turns those into a file name or a File. The
 * static fontPath holds the path rule, and LocaledDownloadedFont and TextHistory call it too, so a
 * font resolves to the same file whichever model names it.
 */
package jp.quatenex.linecamera.android.resource.model.font;

import java.io.File;
import java.io.Serializable;

/**
 * A font of any type. fontId is the file name for user fonts, the font id for downloaded ones and
 * the full path for system fonts.
 */
public class GenericFont implements Serializable {
	public FontType fontType;
	public FontFormat fontFormat;
	public String fontId;
	public String fontName;

	public GenericFont(FontType fontType, FontFormat fontFormat, String fontId, String fontName) {
		this.fontType = fontType;
		this.fontFormat = fontFormat;
		this.fontId = fontId;
		this.fontName = fontName;
	}

	public GenericFont(FontType fontType, FontFormat fontFormat, long fontId, String fontName) {
		this(fontType, fontFormat, String.valueOf(fontId), fontName);
	}

	/**
	 * Only a downloaded font gets its format's extension appended: id 12 with OTF gives 12.otf.
	 * User and system ids are returned as they stand.
	 */
	public String getFontFileName() {
		if (fontType == FontType.DOWNLOADED) {
			return fontId + fontFormat.extension;
		}
		return fontId;
	}

	public File getFontPath() {
		return fontPath(fontType, fontFormat, fontId);
	}

	/**
	 * A system font's id is already a full path. Other types sit in FontType.getDir(), which is
	 * filled in on first use. The downloaded-name rule here matches getFontFileName.
	 */
	static File fontPath(FontType fontType, FontFormat fontFormat, String fontId) {
		if (fontType == FontType.SYSTEM) {
			return new File(fontId);
		}
		String fileName = fontType == FontType.DOWNLOADED ? fontId + fontFormat.extension : fontId;
		return new File(fontType.getDir(), fileName);
	}

	@Override
	public String toString() {
		return "GenericFont " + fontType + ", " + fontId + ", " + fontName;
	}

	private static final long serialVersionUID = 1L;
}
