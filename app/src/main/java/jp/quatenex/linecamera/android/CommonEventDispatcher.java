/*
 * Routes entry-activity, menu and shutdown events to app-wide work through one static instance.
 * The first onEntryActivityStarted starts the stats session and, after PUSH_DELAY, sends the
 * cookie launch log and push registration; the static initialized flag turns later calls into
 * no-ops. onProxyActivityCreated finishes a duplicate entry activity instead of starting it.
 * onCameraLibraryTerminated always cancels any pending TerminatedTask; for the root task it also
 * cleans the stamp file cache and reposts the task, so the process is killed 30 seconds after the
 * latest root termination unless another call cancels it.
 */
package jp.quatenex.linecamera.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.MediaStore;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.nstat.NstatFactory;
import jp.quatenex.android.commons.nstat.ValueStore;
import jp.quatenex.common.android.billing.commons.StringUtils;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.utils.helper.HandyExecutor;
import jp.quatenex.common.android.utils.helper.ProcessHelper;
import jp.quatenex.common.android.utils.util.LANHelper;
import jp.quatenex.linecamera.android.activity.etc.WelcomeActivity;
import jp.quatenex.linecamera.android.common.helper.DelayedRunner;
import jp.quatenex.linecamera.android.common.migration.MigrationHelper;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.push.PushRegisterEx;
import jp.quatenex.linecamera.android.common.util.MainHandler;
import jp.quatenex.linecamera.android.edit.helper.MyStampHelper;
import jp.quatenex.linecamera.android.resource.helper.AppServerLogHelper;
import jp.quatenex.linecamera.android.settings.activity.SettingsMainActivity;

public class CommonEventDispatcher {

    /**
     * An intent carrying either scheme is never counted as a duplicate entry.
     */
    static final String[] SCHEMES = { "linecamera", "aillis" };

    protected static final LogObject LOG = new LogObject("EventDispatcher");
    
    public static final String PARAM_REENTRY_IMAGE_DECO = "reentryImageDeco";
    public static final String PARAM_CAPTION = "caption";

    /**
     * 30 * 1000 = 30000 ms between root-task termination and killing the main process.
     */
    private static final int TERMINATION_DELAY = 30 * 1000;
    static final int PUSH_DELAY = 3000;

    // ----------------------------------------------------------------------------------------------------------------
    // singleton

    private static CommonEventDispatcher instance = new CommonEventDispatcher();

    public static CommonEventDispatcher instance() {
        return instance;
    }

    // ----------------------------------------------------------------------------------------------------------------

    static boolean initialized = false;

    // ----------------------------------------------------------------------------------------------------------------
    // Activity
    // ----------------------------------------------------------------------------------------------------------------

    Handler handler = MainHandler.handler;
    /**
     * A single shared task, so removeCallbacks can cancel the one already posted.
     */
    TerminatedTask teminatedTask = new TerminatedTask();

    /**
     * initialized is set after both jobs are scheduled, so only the first call starts the stats
     * session and the delayed work.
     */
    public void onEntryActivityStarted(final Context context) {
        if (!initialized) {
            HandyExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    NstatFactory.appStartWithoutSendingLCS();
                }
            });

            // After PUSH_DELAY (3000 ms) the cookie read and log run on HandyExecutor, while push
            // registration is called from the delayed callback itself.
            DelayedRunner.runDelayed(new Runnable() {

                @Override
                public void run() {
                    HandyExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            String bcookie = ValueStore.getNNB(context);
                            if (!StringUtils.isEmpty(bcookie)) {
                                AppServerLogHelper.getInstance().sendLog(AppServerLogHelper.LogType.LAUNCH_BCOOKIE, bcookie);
                            }
                        }
                    });
                    PushRegisterEx.instance().registerAsyncIfNecessary();
                }
            }, PUSH_DELAY);
            initialized = true;
        }
    }

    public void onEntryActivityReady(Context context, int flagsForIntent) {
        // On a first run only the welcome screen opens with the given flags; notices and migration
        // run on a later call once the welcome has been shown.
        if (!AppPreferenceAsyncImpl.instance().isWelcomeShown()) {
            WelcomeActivity.startActivity(context, flagsForIntent);
        } else {
            LANHelper.showNoticesOnlyOnce();
            MigrationHelper.runMigrationIfNeeded(context);
        }
    }

    /**
     * Returns false and finishes the owner when it is a duplicate; otherwise runs the first-start
     * work and returns true.
     */
    public boolean onProxyActivityCreated(Activity owner) {
        LOG.debug("onProxyActivityCreated BEGIN");
        boolean isProxyAvailable = true;

        if (isActivityMultiInstanced(owner)) {
            LOG.warn("Proxy has been duplicated.");
            owner.finish();
            isProxyAvailable = false;
        } else {
            onEntryActivityStarted(owner);
            LOG.debug("onProxyActivityCreated END");
        }

        return isProxyAvailable;
    }

    // Scheme, still-image and capture intents are never treated as duplicates.
    private boolean isActivityMultiInstanced(Activity owner) {
        // Becomes true only for a non-root activity whose intent matches no scheme, is neither a
        // still-image nor a capture action, and has a non-null action; e.g. a non-root launch with
        // an action set gives true, while the task root always gives false.
        boolean result = false;
        Intent intent = owner.getIntent();
        try {
            if (!owner.isTaskRoot()) {
                for (String scheme : SCHEMES) {
                    if (scheme.equals(intent.getScheme())) {
                        // The finally block still logs on these early returns, reporting the
                        // result as false.
                        return false;
                    }
                }
                if (MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(intent.getAction()) || isCaptureRequested(intent.getAction())) {
                    return false;
                }
                String action = intent.getAction();
                if (action != null) {
                    result = true;
                }
            }
        } catch (Exception e) {
            // An exception leaves result as it was set, so a failure before the action check
            // reports no duplicate.
            LOG.warn(e);
        } finally {
            if (AppConfig.isDebug()) {
                LOG.info(String.format("isActivityMultiInstanced " + " => %s " + " (isTaskRoot : %s, action : %s, scheme : %s)", result,
                        owner.isTaskRoot(), intent.getAction(), intent.getScheme()));
            }
        }

        return result;
    }
    
    public void onEntryActivityReady(Context context) {
        // Same as the two-argument form with no extra intent flags.
        onEntryActivityReady(context, 0);
    }

    public boolean isCaptureRequested(String actionName) {
        // Accepts both the standard capture action and the app's own capture action.
        return MediaStore.ACTION_IMAGE_CAPTURE.equals(actionName) || "jp.quatenex.linecamera.android.IMAGE_CAPTURE".equals(actionName);
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Menu
    // ----------------------------------------------------------------------------------------------------------------

    public void onClickSettingsBtn(Context context) {
        context.startActivity(new Intent(context, SettingsMainActivity.class));
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Termination
    // ----------------------------------------------------------------------------------------------------------------

    public void onCameraLibraryTerminated(boolean isRootTask) {
        // Cancels any pending kill first, even when this call is not for the root task.
        handler.removeCallbacks(teminatedTask);

        if (isRootTask) {
            MyStampHelper.initOnce();
            HandyExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    HandyProfiler profiler = new HandyProfiler(LOG);
                    MyStampHelper.deleteNotNecessaryFileCache();
                    if (AppConfig.isDebug()) {
                        profiler.tockWithDebug("=== deleteNotNecessaryFileCache ===");
                    }
                }
            });

            // The kill runs on the main handler only if no later call cancels it within
            // TERMINATION_DELAY.
            handler.postDelayed(teminatedTask, TERMINATION_DELAY);
        }
    }

    /**
     * Static so it holds no reference to the dispatcher; it asks ProcessHelper to kill the main
     * process.
     */
    static class TerminatedTask implements Runnable {
        @Override
        public void run() {
            LOG.debug("***** root task terminated *****");

            ProcessHelper processHelper = new ProcessHelper();
            processHelper.killProcessSafely(ProcessHelper.ProcessType.MAIN);
            
            LOG.info("***** root task terminated end *****");
        }
    }
}
