/*
 * Builds a new Gson on each call, and that Gson writes and parses dates in the servers' pattern
 * below.
 */
package jp.quatenex.linecamera.android.resource.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonHelper {

	/** The servers' date format, e.g. "2026-12-16 08:30:00". */
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static Gson buildDateParsableGson() {
		return new GsonBuilder().setDateFormat(DATE_FORMAT).create();
	}
}
