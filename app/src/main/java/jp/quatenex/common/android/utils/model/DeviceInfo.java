package jp.quatenex.common.android.utils.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * This install's device id: a random UUID made on first use and kept in preferences.
 * setContext must run first.
 */
public class DeviceInfo {

    static final String PREF_NAME = "device_info";
    static final String KEY_UUID = "uuid";

    private static Context context;

    public static void setContext(Context context) {
        DeviceInfo.context = context.getApplicationContext();
    }

    public static synchronized String getUUID() {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }
}
