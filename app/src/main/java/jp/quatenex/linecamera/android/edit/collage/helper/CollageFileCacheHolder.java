/*
 * Gives the collage a single shared place to find its working-file folder, reached through
 * getInstance().getFileCacher().
 */
package jp.quatenex.linecamera.android.edit.collage.helper;

import java.io.File;

import jp.quatenex.linecamera.android.CameraApplication;

/**
 * The app-private folder where the collage keeps its working files (e.g. cropped photos).
 */
public class CollageFileCacheHolder {
	private static final CollageFileCacheHolder INSTANCE = new CollageFileCacheHolder();

	private final FileCacher fileCacher = new FileCacher();

	public static CollageFileCacheHolder getInstance() {
		return INSTANCE;
	}

	public FileCacher getFileCacher() {
		return fileCacher;
	}

	public static class FileCacher {
		public String getCacheDir() {
			// Builds the path "collage" under the application's cache directory; constructing the
			// File does not create the folder.
			return new File(CameraApplication.getContext().getCacheDir(), "collage").getAbsolutePath();
		}
	}
}
