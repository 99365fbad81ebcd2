package jp.quatenex.linecamera.android.resource.helper;

import java.util.Locale;

public class LocaleHelper {

	/**
	 * Japan and Korea require the shutter sound, so muting there gets an alert.
	 */
	public static boolean needToShowMuteAlert() {
		String country = Locale.getDefault().getCountry();
		return Locale.JAPAN.getCountry().equals(country) || Locale.KOREA.getCountry().equals(country);
	}
}
