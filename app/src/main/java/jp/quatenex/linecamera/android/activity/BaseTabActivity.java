/*
 * Gives the tab screens the same lifecycle handling as the other screens: each framework callback
 * is forwarded to one BaseActivityHelper created in onCreate, and a destroyed flag is kept for
 * DestroyedAware callers.
 */
package jp.quatenex.linecamera.android.activity;

import android.app.TabActivity;
import android.os.Bundle;

import jp.quatenex.linecamera.android.common.attribute.DestroyedAware;
import jp.quatenex.linecamera.android.common.helper.BaseActivityHelper;

/**
 * Base of the tab screens (shop, brush, text): a TabActivity with the same lifecycle helper as
 * BaseActivity.
 */
@SuppressWarnings("deprecation")
public class BaseTabActivity extends TabActivity implements DestroyedAware {

    private boolean destroyed;
    BaseActivityHelper baseActivityHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created right after super.onCreate; every override below assumes this field is already
        // set.
        baseActivityHelper = new BaseActivityHelper(this, true);
        baseActivityHelper.onCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        baseActivityHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        baseActivityHelper.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        baseActivityHelper.onStop();
    }

    @Override
    protected void onDestroy() {
        // Set before the framework teardown, so anything asking isDestroyed during onDestroy
        // already gets true.
        destroyed = true;
        super.onDestroy();
        baseActivityHelper.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The helper reads the bundle before the framework restores view state from it.
        baseActivityHelper.onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The helper writes into the bundle before the framework adds its own state.
        baseActivityHelper.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }
}
