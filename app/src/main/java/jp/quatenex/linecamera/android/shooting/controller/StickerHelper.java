package jp.quatenex.linecamera.android.shooting.controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import jp.quatenex.common.android.image.PlatformUtils;
import jp.quatenex.linecamera.android.shooting.model.Sticker;

/**
 * Where a downloaded sticker lives: one folder per sticker id, holding its items.json and its
 * images (named by resourceName, the .png suffix dropped when unpacked).
 */
public class StickerHelper {
	static final String STICKER_ROOT = "sticker";
	static final String ITEMS_JSON = "items.json";

	public static File getStickerDir(long stickerId) {
		return new File(new File(PlatformUtils.getFilesDirIntelligently(), STICKER_ROOT), String.valueOf(stickerId));
	}

	public static String getResourcePath(Sticker sticker, String resourceName) {
		return new File(getStickerDir(sticker.stickerId), resourceName).getAbsolutePath();
	}

	/**
	 * The sticker's items.json as text; a sticker whose file can't be read throws
	 * IllegalStateException.
	 */
	public static String getJsonFromSticker(Sticker sticker) {
		File file = new File(getStickerDir(sticker.stickerId), ITEMS_JSON);
		try {
			return readText(file);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + file, e);
		}
	}

	private static String readText(File file) throws IOException {
		Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
		try {
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[4096];
			for (int len; (len = reader.read(buf)) != -1; ) {
				sb.append(buf, 0, len);
			}
			return sb.toString();
		} finally {
			reader.close();
		}
	}
}
