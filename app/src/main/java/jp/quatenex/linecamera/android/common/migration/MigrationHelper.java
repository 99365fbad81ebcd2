/*
 * Decides whether migration is needed and starts it. checkMigration sets the skin flag when the
 * stored version code is 1 to 101, the skin is WHITE and the home background's selected value is
 * -1. Any other version code updates the font directory instead. runMigrationIfNeeded then opens
 * MigrationActivity while the flag is set.
 */
package jp.quatenex.linecamera.android.common.migration;

import android.content.Context;

import jp.quatenex.common.android.notice.commons.LogObject;
import jp.quatenex.linecamera.android.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.skin.SkinController;
import jp.quatenex.linecamera.android.common.skin.SkinType;
import jp.quatenex.linecamera.android.resource.model.font.FontType;

public class MigrationHelper {
    private static LogObject LOG = new LogObject("version");

    /**
     * Calls instance() when the class is first loaded, so MigrationPreference.setContext has to
     * run before then.
     */
    static MigrationPreference pref = MigrationPreference.instance();

    public static void runMigrationIfNeeded(Context context) {
        if(pref.isNeedToMigrate()) {
            MigrationActivity.startActivity(context);
        }
    }

    public static void checkMigration() {
        int versionCode = BasicPreferenceAsyncImpl.instance().getLatestVersionCode();
        // For example, 101 takes the skin check, while 0 and 102 both fall through to
        // FontType.updateDir.
        if(versionCode > 0 && versionCode < 102) {
            SkinType type = SkinController.INSTANCE.getSkinType();
            if(type == SkinType.WHITE && BasicPreferenceAsyncImpl.instance().getHomeBackground().getSelectedValue() == -1) {
                LOG.debug("need to skin migration");
                pref.putNeedToSkinChanged(true);
            }
        } else {
            FontType.updateDir();
        }
    }
}
