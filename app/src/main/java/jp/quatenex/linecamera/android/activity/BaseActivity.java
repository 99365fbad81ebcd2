/*
 * Base for the app's plain activities: passes lifecycle events to a BaseActivityHelper and logs
 * lifecycle steps in debug builds. The helper is built in onCreate, so the later callbacks depend
 * on onCreate having run first. isDestroyed reports a flag this class sets itself, and back
 * navigation simply finishes.
 */
package jp.quatenex.linecamera.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.linecamera.android.common.attribute.DestroyedAware;
import jp.quatenex.linecamera.android.common.attribute.ViewFindableById;
import jp.quatenex.linecamera.android.common.helper.BaseActivityHelper;

public class BaseActivity extends Activity
        implements DestroyedAware,
        ViewFindableById {

    public static final LogObject LOG = new LogObject("_activity");

    /**
     * Set at the very start of onDestroy, before the framework runs, and returned by isDestroyed
     * in place of the framework's own answer.
     */
    private boolean destroyed;
    BaseActivityHelper baseActivityHelper;

    /**
     * Read once in onCreate and passed to the helper's constructor; subclasses override it to pass
     * false.
     */
    protected boolean useDownloadBroadcastHelper() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseActivityHelper = new BaseActivityHelper(this, useDownloadBroadcastHelper());
        baseActivityHelper.onCreate();
    }

    @Override
    public void finish() {
        if (AppConfig.isDebug()) {
            LOG.info("=== finish " + this);
        }
        super.finish();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Created before inflation so the tock reports how long setContentView took; the result is
        // only logged in debug builds.
        HandyProfiler profiler = new HandyProfiler(LOG);
        super.setContentView(layoutResID);
        if (AppConfig.isDebug()) {
            profiler.tockWithInfo("=== setContentView " + this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        baseActivityHelper.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (AppConfig.isDebug()) {
            LOG.debug("=== onStart " + this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        baseActivityHelper.onStop();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
        if (AppConfig.isDebug()) {
            LOG.info("=== onDestroy " + this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        baseActivityHelper.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Here the helper restores and saves its state before the framework does.
        baseActivityHelper.onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        baseActivityHelper.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int reqesetCode, int resultCode, Intent data) {
        super.onActivityResult(reqesetCode, resultCode, data);
        if (AppConfig.isDebug()) {
            LOG.info(String.format("=== onActivityResult (reqesetCode = %d, resultCode = %d, data = %s)",
                    reqesetCode, resultCode, data));

        }
    }

    protected void updateLocale() {
        baseActivityHelper.updateLocale();
    }

    @Override
    public void onBackPressed() {
        if (AppConfig.isDebug()) {
            LOG.debug("=== onBackPressed " + this);
        }
        // Finishes directly instead of running the framework's default back handling; subclasses
        // override this to prompt first.
        finish();
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }
}
