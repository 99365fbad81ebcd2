package jp.quatenex.linecamera.android.resource.helper;

import android.content.Context;

import java.io.File;

public class FileHelper {

	static final String RESOURCE_DIR = "resource";

	/** The folder that downloaded sections of a resource type ("stamp", "frame") are unpacked in. */
	public static File getSectionRootDir(Context context, String urlPath) {
		return new File(new File(context.getFilesDir(), RESOURCE_DIR), urlPath);
	}

	public static File getSectionDir(Context context, String urlPath, long sectionId) {
		return new File(getSectionRootDir(context, urlPath), String.valueOf(sectionId));
	}

	/**
	 * Deletes the file, or the directory with everything below it. A null or absent file is
	 * ignored.
	 */
	public static void deleteFiles(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFiles(child);
			}
		}
		file.delete();
	}
}
