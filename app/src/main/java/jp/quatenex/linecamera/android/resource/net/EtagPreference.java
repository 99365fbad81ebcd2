/*
 * Stores one ETag per URL in the private "etag" SharedPreferences file, with the URL itself as the
 * key. getEtag returns null when none is stored. Writes go through apply, so they are saved
 * asynchronously.
 */
package jp.quatenex.linecamera.android.resource.net;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The ETag last received for each URL.
 */
public class EtagPreference {
	static final String PREF_NAME = "etag";

	final Context context;
	private final SharedPreferences pref;

	public EtagPreference(Context context) {
		this.context = context;
		this.pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public String getEtag(String url) {
		return pref.getString(url, null);
	}

	public void putEtag(String url, String etag) {
		pref.edit().putString(url, etag).apply();
	}

	public void removeEtag(String url) {
		pref.edit().remove(url).apply();
	}
}
