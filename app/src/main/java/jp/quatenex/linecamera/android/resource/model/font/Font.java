package jp.quatenex.linecamera.android.resource.model.font;

import java.io.Serializable;
import java.util.Date;

/**
 * A downloadable font as the server lists it (Gson-bound), with the new-mark reading of its meta.
 */
public class Font implements Serializable {
	public long id;
	public String name;
	public String englishName;
	public FontFormat fontFormat = FontFormat.TTF;
	public String fileName;
	public Date newMarkDate;
	public transient FontMeta fontMeta;

	public Date getLastReadDateOfNewMark() {
		return fontMeta == null ? null : fontMeta.lastReadDateOfNewMark;
	}

	private static final long serialVersionUID = 1L;
}
