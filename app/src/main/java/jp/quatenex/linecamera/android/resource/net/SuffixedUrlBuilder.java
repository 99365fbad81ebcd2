package jp.quatenex.linecamera.android.resource.net;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Locale;

/**
 * Appends the query that the API server reads on every request: locale, country and app version.
 */
public class SuffixedUrlBuilder {

	private static Context context;

	public static void setContext(Context context) {
		SuffixedUrlBuilder.context = context;
	}

	/** The language, with the region for Chinese ("zh_CN", "zh_TW"), e.g. "ja". */
	public static String getLocale() {
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		if (Locale.CHINESE.getLanguage().equals(language) && locale.getCountry().length() > 0) {
			return language + "_" + locale.getCountry();
		}
		return language;
	}

	/** The device's country code, e.g. "JP"; the SIM's country wins when there is one. */
	public static String getCountry() {
		if (context != null) {
			android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String simCountry = tm == null ? null : tm.getSimCountryIso();
			if (simCountry != null && simCountry.length() > 0) {
				return simCountry.toUpperCase(Locale.US);
			}
		}
		return Locale.getDefault().getCountry();
	}

	public static boolean isChina() {
		return Locale.CHINA.getCountry().equals(getCountry());
	}

	static int getAppVersionCode() {
		if (context == null) {
			return 0;
		}
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static String getSuffixedUrlFromUrl(String url) {
		StringBuilder sb = new StringBuilder(url);
		sb.append(url.indexOf('?') < 0 ? '?' : '&');
		sb.append("locale=").append(getLocale());
		sb.append("&country=").append(getCountry());
		sb.append("&appVer=").append(getAppVersionCode());
		return sb.toString();
	}
}
