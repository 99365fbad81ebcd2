package jp.quatenex.linecamera.android.resource.model.font;

import java.util.ArrayList;
import java.util.List;

/**
 * The downloadable fonts, listed by the app's language, the system's language and English.
 */
public class FontOverviewContainer {
	public List<LocaledFont> listWithAppLang = new ArrayList<LocaledFont>();
	public List<LocaledFont> listWithSystemLang = new ArrayList<LocaledFont>();
	public List<LocaledFont> listWithEngLang = new ArrayList<LocaledFont>();
	/** The fonts of each list that are on the device. */
	public List<LocaledDownloadedFont> downloadedListWithAppLang = new ArrayList<LocaledDownloadedFont>();
	public List<LocaledDownloadedFont> downloadedListWithSystemLang = new ArrayList<LocaledDownloadedFont>();
	public List<LocaledDownloadedFont> downloadedListWithEngLang = new ArrayList<LocaledDownloadedFont>();

	/** True when the overview holds no font at all, downloadable or downloaded. */
	public boolean isEmpty() {
		return listWithAppLang.isEmpty() && listWithSystemLang.isEmpty() && listWithEngLang.isEmpty()
				&& downloadedListWithAppLang.isEmpty() && downloadedListWithSystemLang.isEmpty() && downloadedListWithEngLang.isEmpty();
	}
}
