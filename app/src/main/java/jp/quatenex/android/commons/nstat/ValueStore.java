package jp.quatenex.android.commons.nstat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Keeps the browser id cookie (NNB) the statistics use: made once, then kept in preferences.
 */
public class ValueStore {
    private static final String PREF_NAME = "nstat_value_store";
    private static final String KEY_NNB = "NNB";

    public static synchronized String getNNB(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String nnb = pref.getString(KEY_NNB, null);
        if (nnb == null) {
            nnb = UUID.randomUUID().toString().replace("-", "").substring(0, 13).toUpperCase();
            pref.edit().putString(KEY_NNB, nnb).apply();
        }
        return nnb;
    }
}
