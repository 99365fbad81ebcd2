package jp.quatenex.common.android.utils.helper;

import android.content.Context;

/**
 * SharedPreferences helpers.
 */
public class PreferenceHelper {

    public static void clearPreference(Context context, String name) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
