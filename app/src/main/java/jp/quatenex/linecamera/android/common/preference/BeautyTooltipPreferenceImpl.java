/*
 * Reads and writes beauty tooltip state straight from SharedPreferences, opening the beautyTooltip
 * file in multi-process mode on every call. It keeps a deco image counter, defaulting to 0, and
 * one boolean per tooltip id under that id's decimal string, defaulting to false. Writes use
 * commit, so each returns only after the value is saved.
 */
package jp.quatenex.linecamera.android.common.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class BeautyTooltipPreferenceImpl implements BeautyTooltipPreference {

    public static final String PREFERENCE_FILE_NAME = "beautyTooltip";

    public static final String KEY_DECO_IMAGE_COUNT = "decoImageCount";

    private Context context;

    public BeautyTooltipPreferenceImpl(Context context) {
        this.context = context;
    }

    @Override
    public int getDecoImageCount() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        return preference.getInt(KEY_DECO_IMAGE_COUNT, 0);
    }

    @Override
    public void increaseDecoImageCount() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        // Read-modify-write on the stored count: 4 stored becomes 5.
        int count = preference.getInt(KEY_DECO_IMAGE_COUNT, 0);

        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(KEY_DECO_IMAGE_COUNT, count + 1);
        editor.commit();
    }

    @Override
    public boolean isSmartGuideShown(Integer tooltipId) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        // Tooltip id 7 is stored under the key "7", in the same file as the deco image count.
        return preference.getBoolean(tooltipId.toString(), false);
    }

    @Override
    public void setSmartGuideShown(Integer tooltipId, boolean show) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(tooltipId.toString(), show);
        editor.commit();
    }

}
