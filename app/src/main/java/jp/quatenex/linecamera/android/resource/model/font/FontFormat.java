package jp.quatenex.linecamera.android.resource.model.font;

/**
 * The file format of a font. The value is what the database stores; 0 is TTF, the default of the
 * font_format columns.
 */
public enum FontFormat {
	TTF(0, ".ttf"),
	OTF(1, ".otf");

	private final int value;
	public final String extension;

	private FontFormat(int value, String extension) {
		this.value = value;
		this.extension = extension;
	}

	public int getValue() {
		return value;
	}

	/**
	 * An unknown value gives TTF.
	 */
	public static FontFormat getFontFormatFromValue(int value) {
		for (FontFormat format : values()) {
			if (format.value == value) {
				return format;
			}
		}
		return TTF;
	}
}
