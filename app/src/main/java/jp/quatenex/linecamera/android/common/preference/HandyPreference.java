/*
 * Holds a context, a file name and a mode, and opens the SharedPreferences again on every call
 * instead of keeping it, so each getter or setter is a single call on the file. Setters use
 * commit, which writes to disk synchronously and blocks the caller. preparePreference gives
 * callers the other types and batched edits that these helpers lack.
 */
package jp.quatenex.linecamera.android.common.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named SharedPreferences file with one-line getters and committing setters.
 */
public class HandyPreference {

    private final Context context;
    private final String name;
    private final int mode;

    public HandyPreference(Context context, String name, int mode) {
        this.context = context;
        this.name = name;
        this.mode = mode;
    }

    public SharedPreferences preparePreference() {
        return context.getSharedPreferences(name, mode);
    }

    public boolean contains(String key) {
        return preparePreference().contains(key);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preparePreference().getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // Each put opens its own editor, so two puts make two separate commits.
        preparePreference().edit().putBoolean(key, value).commit();
    }

    public int getInt(String key, int defValue) {
        return preparePreference().getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preparePreference().edit().putInt(key, value).commit();
    }

    public String getString(String key, String defValue) {
        return preparePreference().getString(key, defValue);
    }

    public void putString(String key, String value) {
        preparePreference().edit().putString(key, value).commit();
    }
}
