package jp.quatenex.linecamera.android.resource.model;

import java.util.Date;

import jp.quatenex.common.android.utils.helper.DateHelper;

/**
 * A store banner of the paid tab, with the thumbnail its new mark shows.
 */
public class Store {
	public long id;
	public String name;
	public String newMarkThumbnailImageUrl;
	public Date newMarkDate;
	public transient Date lastReadDateOfNewMark;
	/** The store header's gradient, top to bottom (end defaults to the start colour). */
	public String backgroundColor;
	public String endBackgroundColor;

	public String getNewMarkThumbnailImageUrl() {
		return newMarkThumbnailImageUrl;
	}

	/** The header's top-to-bottom gradient colours, or null when the store gives none. */
	public int[] getHeaderGradientColor() {
		if (backgroundColor == null) {
			return null;
		}
		return new int[] { AbstractMarketAwareSection.parseColor(backgroundColor),
				AbstractMarketAwareSection.parseColor(endBackgroundColor == null ? backgroundColor : endBackgroundColor) };
	}

	public boolean isNewmarkVisible() {
		return DateHelper.isNewMarkVisible(newMarkDate, lastReadDateOfNewMark, new Date());
	}
}
