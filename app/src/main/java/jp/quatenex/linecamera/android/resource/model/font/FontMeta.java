package jp.quatenex.linecamera.android.resource.model.font;

import java.util.Date;

/**
 * What the app stores about one downloadable font: when its new mark was read and whether it is
 * locked.
 */
public class FontMeta {
	public long fontId;
	public Date lastReadDateOfNewMark;
	public boolean locked;

	public FontMeta() {
	}

	public FontMeta(long fontId, Date lastReadDateOfNewMark) {
		this(fontId, lastReadDateOfNewMark, false);
	}

	public FontMeta(long fontId, Date lastReadDateOfNewMark, boolean locked) {
		this.fontId = fontId;
		this.lastReadDateOfNewMark = lastReadDateOfNewMark;
		this.locked = locked;
	}
}
