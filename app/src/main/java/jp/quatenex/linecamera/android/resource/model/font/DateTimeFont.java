package jp.quatenex.linecamera.android.resource.model.font;

import java.io.Serializable;

import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;
import jp.quatenex.linecamera.android.resource.model.attribute.DownloadableItem;

/**
 * Where and in which font a date stamp draws its date (a row of date_font).
 */
public class DateTimeFont implements Serializable, DownloadableItem {
	public String format;
	public int index;
	public int xPosition;
	public int yPosition;
	public int height;
	public float angle;
	public String font;

	/** The font file, CDN/stamp/font/{font}.ttf */
	@Override
	public String getImageUrl() {
		return ServerTypeHelper.getCDNServer() + "stamp/font/" + font + ".ttf";
	}

	private static final long serialVersionUID = 1L;
}
