package jp.quatenex.linecamera.android.edit.helper;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.resource.model.font.FontFormat;
import jp.quatenex.linecamera.android.resource.model.font.FontType;
import jp.quatenex.linecamera.android.resource.model.font.GenericFont;

/**
 * The fonts the text screens offer: the device's fonts, the user's own font files and the
 * downloaded ones, found on disk by init and split into those three groups by categorizeFont.
 */
public class FontListHelper {

	static final String SYSTEM_FONT_DIR = "/system/fonts";
	static final String AREA_CODE_FONT_SELECT = "cmr_tfs";

	/**
	 * One font file with the name shown for it (the file name without its extension).
	 */
	public static class FontInfo {
		public final GenericFont genericFont;
		public final String displayName;

		public FontInfo(GenericFont genericFont, String displayName) {
			this.genericFont = genericFont;
			this.displayName = displayName;
		}
	}

	private final Context context;
	private final ArrayList<FontInfo> allFontList = new ArrayList<FontInfo>();
	private final ArrayList<FontInfo> systemFontList = new ArrayList<FontInfo>();
	private final ArrayList<FontInfo> myFontList = new ArrayList<FontInfo>();
	private final ArrayList<FontInfo> downloadedFontList = new ArrayList<FontInfo>();

	public FontListHelper(Context context) {
		this.context = context;
	}

	/** Reads the font folders; false when none of them can be read. */
	public boolean init() {
		allFontList.clear();
		boolean read = false;
		read |= scan(FontType.SYSTEM, new File(SYSTEM_FONT_DIR));
		read |= scan(FontType.USER, FontType.USER.getDir());
		read |= scan(FontType.DOWNLOADED, FontType.DOWNLOADED.getDir());
		return read;
	}

	private boolean scan(FontType type, File dir) {
		if (dir == null || !dir.isDirectory()) {
			return false;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return false;
		}
		for (File file : files) {
			String name = file.getName();
			FontFormat format = formatOf(name);
			if (format == null) {
				continue;
			}
			String baseName = name.substring(0, name.length() - format.extension.length());
			String fontId;
			if (type == FontType.SYSTEM) {
				fontId = file.getAbsolutePath();
			} else if (type == FontType.DOWNLOADED) {
				fontId = baseName;
			} else {
				fontId = name;
			}
			allFontList.add(new FontInfo(new GenericFont(type, format, fontId, baseName), baseName));
		}
		return true;
	}

	private static FontFormat formatOf(String fileName) {
		String lower = fileName.toLowerCase(Locale.US);
		for (FontFormat format : FontFormat.values()) {
			if (lower.endsWith(format.extension)) {
				return format;
			}
		}
		return null;
	}

	/** Splits the fonts read by init into system, user and downloaded, each sorted by name. */
	public boolean categorizeFont() {
		systemFontList.clear();
		myFontList.clear();
		downloadedFontList.clear();
		for (FontInfo info : allFontList) {
			switch (info.genericFont.fontType) {
			case USER:
				myFontList.add(info);
				break;
			case DOWNLOADED:
				downloadedFontList.add(info);
				break;
			default:
				systemFontList.add(info);
				break;
			}
		}
		Comparator<FontInfo> byName = new Comparator<FontInfo>() {
			@Override
			public int compare(FontInfo a, FontInfo b) {
				return a.displayName.compareToIgnoreCase(b.displayName);
			}
		};
		Collections.sort(systemFontList, byName);
		Collections.sort(myFontList, byName);
		Collections.sort(downloadedFontList, byName);
		return true;
	}

	public ArrayList<FontInfo> getAllFontList() {
		return allFontList;
	}

	public ArrayList<FontInfo> getSystemFontList() {
		return systemFontList;
	}

	public ArrayList<FontInfo> getMyFontList() {
		return myFontList;
	}

	public ArrayList<FontInfo> getDownloadedFontList() {
		return downloadedFontList;
	}

	/**
	 * Every name the font file fontFile is listed under, so that a history can drop each entry of
	 * that font before adding it again. An unknown file is listed under its file name.
	 */
	public ArrayList<String> getSameFontNameList(String fontFile) {
		ArrayList<String> result = new ArrayList<String>();
		for (FontInfo info : allFontList) {
			if (info.genericFont.getFontFileName().equals(fontFile) && !result.contains(info.genericFont.fontName)) {
				result.add(info.genericFont.fontName);
			}
		}
		if (result.isEmpty()) {
			result.add(fontFile);
		}
		return result;
	}

	public static void sendOnNStatEvent(EditMode editMode, String areaCode, String itemCode, String fontName) {
		NStatHelper.sendEvent(editMode, areaCode, itemCode, fontName);
	}

	public static void sendOnFontSelectedNStatEvent(EditMode editMode, String fontName) {
		NStatHelper.sendEvent(editMode, AREA_CODE_FONT_SELECT, "select", fontName);
	}
}
