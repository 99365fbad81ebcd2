/*
 * Keeps filter opacities in the filterSettings file through HandyPreference, with one key per
 * filter.
 */
package jp.quatenex.linecamera.android.common.preference;

import android.content.Context;

import jp.quatenex.linecamera.android.edit.filter.FilterModel;

/**
 * Each filter's opacity, stored under the filter's name; a filter never set has its default.
 */
public class FilterPreferenceImpl implements FilterPreference {
    static final String PREFERENCE_FILE_NAME = "filterSettings";
    static final String PREF_KEY_OPACITY_PREFIX = "opacity_";

    private final HandyPreference pref;

    FilterPreferenceImpl(Context context) {
        // MODE_MULTI_PROCESS makes each getSharedPreferences call check the file for writes made
        // by other processes.
        pref = new HandyPreference(context, PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
    }

    @Override
    public int getFilterOpacity(FilterModel type) {
        // The key is opacity_ followed by the FilterModel's toString(). When that key is missing,
        // type.getDefaultOpacity() is returned.
        return pref.getInt(PREF_KEY_OPACITY_PREFIX + type, type.getDefaultOpacity());
    }

    @Override
    public void setFilterOpacity(FilterModel type, int opacity) {
        pref.putInt(PREF_KEY_OPACITY_PREFIX + type, opacity);
    }
}
