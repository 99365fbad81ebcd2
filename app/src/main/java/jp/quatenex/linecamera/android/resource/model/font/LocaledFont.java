package jp.quatenex.linecamera.android.resource.model.font;

import java.io.Serializable;

import jp.quatenex.linecamera.android.resource.model.attribute.DownloadableItem;

/**
 * A font with its name in the language it is listed under.
 */
public class LocaledFont implements Serializable, DownloadableItem {
	public Font font;
	public String localedName;
	/** Image of the font's name, the file the shop list shows. */
	public String imageUrl;

	public long getId() {
		return font.id;
	}

	public String getName() {
		return localedName != null ? localedName : font.name;
	}

	public String getEnglishFontName() {
		return font.englishName;
	}

	public FontFormat getFontFormat() {
		return font.fontFormat;
	}

	@Override
	public String getImageUrl() {
		return imageUrl;
	}

	private static final long serialVersionUID = 1L;
}
