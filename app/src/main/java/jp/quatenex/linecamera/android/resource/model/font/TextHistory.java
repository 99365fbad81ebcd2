package jp.quatenex.linecamera.android.resource.model.font;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A text stamp in the text history: the image name, its lines and the font it was drawn with.
 */
public class TextHistory {
	private static final String LINE_SEPARATOR = "\n";

	public String name;
	private String content;
	public String fontId;
	public FontType fontType = FontType.SYSTEM;
	public FontFormat fontFormat = FontFormat.TTF;
	public float scale;
	public float fontSize;

	public TextHistory() {
	}

	public TextHistory(String name, List<String> contentList, String fontId, FontType fontType,
			FontFormat fontFormat, float scale, float fontSize) {
		this.name = name;
		setContentList(contentList);
		this.fontId = fontId;
		this.fontType = fontType;
		this.fontFormat = fontFormat;
		this.scale = scale;
		this.fontSize = fontSize;
	}

	/** The lines joined by new lines, as the database stores them. */
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public List<String> getContentList() {
		if (content == null) {
			return new ArrayList<String>();
		}
		return new ArrayList<String>(Arrays.asList(content.split(LINE_SEPARATOR, -1)));
	}

	public void setContentList(List<String> list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append(LINE_SEPARATOR);
			}
			sb.append(list.get(i));
		}
		content = sb.toString();
	}

	public File getFontPath() {
		return GenericFont.fontPath(fontType, fontFormat, fontId);
	}
}
