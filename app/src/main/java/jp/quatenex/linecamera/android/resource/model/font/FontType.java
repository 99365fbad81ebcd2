package jp.quatenex.linecamera.android.resource.model.font;

import java.io.File;

import jp.quatenex.common.android.image.PlatformUtils;

/**
 * Where a font comes from: the device, the user's own files or a download. The value is what the
 * database stores.
 */
public enum FontType {
	SYSTEM(0, null),
	USER(1, "userfont"),
	DOWNLOADED(2, "font");

	private final int value;
	private final String dirName;
	private File dir;

	private FontType(int value, String dirName) {
		this.value = value;
		this.dirName = dirName;
	}

	public int getValue() {
		return value;
	}

	/**
	 * The folder that holds fonts of this type; null for SYSTEM, whose fonts are named by full
	 * path.
	 */
	public File getDir() {
		if (dir == null && dirName != null) {
			updateDir();
		}
		return dir;
	}

	/**
	 * Points every type at its folder in the files directory PlatformUtils picks (external storage
	 * when there is one), so the folders follow a change of storage.
	 */
	public static void updateDir() {
		File base = PlatformUtils.getFilesDirIntelligently();
		for (FontType type : values()) {
			type.dir = type.dirName == null ? null : new File(base, type.dirName);
		}
	}

	/**
	 * An unknown value gives SYSTEM.
	 */
	public static FontType getFontTypeFromValue(int value) {
		for (FontType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		return SYSTEM;
	}
}
