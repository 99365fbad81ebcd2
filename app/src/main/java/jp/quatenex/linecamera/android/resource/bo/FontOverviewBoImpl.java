/*
 * Loads "/font/overview" through the shared overview loader. It then splits each of its three
 * language lists into fonts still to download and fonts already on the device. A font counts as
 * downloaded when the downloaded-font table maps its id to a filename. The same map is applied to
 * the app, system and English lists, so a font that appears in several lists moves in each one.
 */
package jp.quatenex.linecamera.android.resource.bo;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.resource.model.ResultContainer;
import jp.quatenex.linecamera.android.resource.model.font.FontOverviewContainer;
import jp.quatenex.linecamera.android.resource.model.font.LocaledDownloadedFont;
import jp.quatenex.linecamera.android.resource.model.font.LocaledFont;

public class FontOverviewBoImpl extends AbstractOverviewBo<FontOverviewContainer> implements FontOverviewBo {

	/** Before the first load the overview is an empty one: the font screens read it at once (isEmpty). */
	public FontOverviewBoImpl() {
		container = new FontOverviewContainer();
	}

	@Override
	String getPath() {
		return "/font/overview";
	}

	@Override
	Type getResultContainerType() {
		return new TypeToken<ResultContainer<FontOverviewContainer>>() {
		}.getType();
	}

	@Override
	boolean isEmpty(FontOverviewContainer container) {
		return container.isEmpty();
	}

	/**
	 * Moves the fonts that are downloaded from each list into its downloaded list, with the file
	 * they were saved as.
	 */
	@Override
	void populate(FontOverviewContainer container) {
		Map<Long, String> downloaded = DBContainer.instance().downloadedFontDao.getFilenameMap();
		moveDownloaded(container.listWithAppLang, container.downloadedListWithAppLang, downloaded);
		moveDownloaded(container.listWithSystemLang, container.downloadedListWithSystemLang, downloaded);
		moveDownloaded(container.listWithEngLang, container.downloadedListWithEngLang, downloaded);
	}

	static void moveDownloaded(List<LocaledFont> list, List<LocaledDownloadedFont> downloadedList,
			Map<Long, String> downloaded) {
		// Cleared first so that a repeated populate on the same lists does not add a font twice.
		downloadedList.clear();
		// For ids 1, 2 and 3 and a map {2: "2.ttf"}, the list keeps 1 and 3 and the downloaded
		// list gets 2 with "2.ttf".
		for (Iterator<LocaledFont> iterator = list.iterator(); iterator.hasNext();) {
			LocaledFont font = iterator.next();
			String filename = downloaded.get(font.font.id);
			if (filename != null) {
				LocaledDownloadedFont downloadedFont = new LocaledDownloadedFont();
				downloadedFont.font = font.font;
				downloadedFont.localedName = font.localedName;
				downloadedFont.imageUrl = font.imageUrl;
				downloadedFont.filename = filename;
				downloadedList.add(downloadedFont);
				// Removing through the iterator avoids a ConcurrentModificationException from the
				// loop.
				iterator.remove();
			}
		}
	}
}
