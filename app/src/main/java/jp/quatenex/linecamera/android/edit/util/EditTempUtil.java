/*
 * Locates an edit session's temporary original image: a file named with the temp prefix plus the
 * creation time, inside the edit folder.
 */
package jp.quatenex.linecamera.android.edit.util;

import java.io.File;

import jp.quatenex.common.android.image.PlatformUtils;

public class EditTempUtil {
	public static final String TEMP_FOLDER = "edit";
	private static final String TEMP_PREFIX = "temp_original_";
	
	public static File getTempRoot() {
		return new File(PlatformUtils.getFilesDirIntelligently(), TEMP_FOLDER);
	}

	/**
	 * Example: a time of 42 gives temp_original_42.
	 */
	public static String getTempFileName(long firstCreateTime) {
		return TEMP_PREFIX + firstCreateTime;
	}

	public static File getOriginalImagePath(long firstCreateTime) {
		File fileRoot = getTempRoot();
		return new File(fileRoot, getTempFileName(firstCreateTime));
	}
}
