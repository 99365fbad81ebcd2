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

	public String getNewMarkThumbnailImageUrl() {
		return newMarkThumbnailImageUrl;
	}

	public boolean isNewmarkVisible() {
		return DateHelper.isNewMarkVisible(newMarkDate, lastReadDateOfNewMark, new Date());
	}
}
