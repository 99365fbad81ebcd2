/*
 * Sends the launch log through AppServerLogHelper with a random id kept in the private launchLog
 * preferences.
 */
package jp.quatenex.linecamera.android.resource.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Sends the launch log once per start, with the browser cookie id that this install keeps.
 */
public class LaunchLogHelper {
	static final String PREF_NAME = "launchLog";
	static final String KEY_BCOOKIE = "bcookie";

	private final Context context;

	public LaunchLogHelper(Context context) {
		this.context = context;
	}

	String getBcookie() {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String bcookie = pref.getString(KEY_BCOOKIE, null);
		// The first call makes a UUID and saves it with apply, which writes in the background;
		// later calls read the same value until the app's data is cleared.
		if (bcookie == null) {
			bcookie = UUID.randomUUID().toString();
			pref.edit().putString(KEY_BCOOKIE, bcookie).apply();
		}
		return bcookie;
	}

	public void send() {
		AppServerLogHelper.getInstance().sendLog(AppServerLogHelper.LogType.LAUNCH_BCOOKIE, getBcookie());
	}
}
