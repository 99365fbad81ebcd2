/*
 * Shows a screen with the migration layout while the pending migration work runs through
 * HandyAsyncTaskEx on ThreadingPolicy.GALLERY_EXECUTOR. If the skin flag in MigrationPreference is
 * set, the work applies the LINECAMERA skin and clears the flag, and it then runs
 * ResourceCleanerService synchronously. When the work reports back, the activity closes itself and
 * starts gallery loading.
 */
package jp.quatenex.linecamera.android.common.migration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.BaseActivity;
import jp.quatenex.linecamera.android.common.skin.SkinController;
import jp.quatenex.linecamera.android.common.skin.SkinType;
import jp.quatenex.linecamera.android.gallery.model.GalleryModel;
import jp.quatenex.linecamera.android.resource.service.ResourceCleanerService;

public class MigrationActivity extends BaseActivity {
    private MigrationPreference pref;

    /**
     * Accepts any Context, so it can be called from MigrationHelper.runMigrationIfNeeded without
     * an activity reference.
     */
    public static void startActivity(Context activity) {
        Intent intent = new Intent(activity, MigrationActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.migration_activity);
        // Must be assigned before doMigration, because the command reads pref inside
        // executeExceptionSafely.
        pref = MigrationPreference.instance();
        doMigration();
    }

    private void doMigration() {
        String path = new StringBuilder()
            .append('/')
            .append(Environment.DIRECTORY_DCIM)
            .append('/')
            .append("LINECamera")
            .append('/')
            .toString();

        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                if(pref.isNeedToSkinChange()) {
                    SkinController.INSTANCE.setSkin(SkinType.LINECAMERA);
                    // The flag is cleared only after setSkin returns. If setSkin throws, the flag
                    // stays true and isNeedToMigrate still reports that migration is needed.
                    pref.putNeedToSkinChanged(false);
                }
                ResourceCleanerService.instance().runSync();
                return true;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                // Neither result nor exception is examined, so whenever this callback runs, the
                // screen closes and loadAsync(-1) is started.
                MigrationActivity.this.finish();
                GalleryModel.getInstance().loadAsync(-1);
            }
        }).executeOnExecutor(ThreadingPolicy.GALLERY_EXECUTOR);
    }

}
