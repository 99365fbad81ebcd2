/*
 * Wraps a private preference file, "migration.pref", holding one boolean skin-migration flag.
 * Access goes through a lazily created shared instance. setContext must be called before the first
 * instance() call, because the context is read only when that instance is built.
 */
package jp.quatenex.linecamera.android.common.migration;

import android.content.Context;

import jp.quatenex.linecamera.android.common.preference.HandyPreference;

public class MigrationPreference {
    private static final String PREFERENCE_FILE_NAME = "migration.pref";

    private static final String SKIN_MIGRATION = "skin.migration";

    private static Context context;
    private static MigrationPreference instance;

    public static MigrationPreference instance() {
        if(instance == null) {
            instance = new MigrationPreference(context);
        }
        return instance;
    }

    public static void setContext(Context context) {
        MigrationPreference.context = context;
    }

    private final HandyPreference pref;

    private MigrationPreference(Context context) {
        pref = new HandyPreference(context, PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    }

    public boolean isNeedToSkinChange() {
        return pref.getBoolean(SKIN_MIGRATION, false);
    }

    public void putNeedToSkinChanged(boolean value) {
        pref.putBoolean(SKIN_MIGRATION, value);
    }

    /**
     * The skin flag is the only condition checked, so this returns the same value as
     * isNeedToSkinChange.
     */
    public boolean isNeedToMigrate() {
        return isNeedToSkinChange();
    }
}
