/*
 * Tracks the resumed Activity through lifecycle callbacks registered in initialize, and uses it to
 * show notice dialogs that are fetched off the main thread. Static state is shared by all methods:
 * the application context needed by getPrefs, the current Activity, notices waiting for an
 * Activity, and a flag for a show request made too early. showNoticesOnlyOnce fetches, drops
 * notices whose ids are already stored, and either shows the rest now or parks them until the next
 * onActivityResumed. showBoard stores an open time per category, which getNotice reads back as the
 * "since" point of the new count.
 */
package jp.quatenex.common.android.utils.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.quatenex.common.android.notice.LineNotice;
import jp.quatenex.common.android.notice.LineNoticeCallback;
import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.commons.LogObject;
import jp.quatenex.common.android.notice.model.NoticeCallbackResult;
import jp.quatenex.common.android.notice.notification.model.Notice;
import jp.quatenex.common.android.notice.notification.model.UnifiedNotices;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.helper.ThreadingPolicy;

/**
 * The app's calls to the notice library: the board's new count and the app info, the boards, and
 * the notices shown once each.
 */
public class LANHelper {

    static final LogObject LOG = new LogObject("LANHelper");

    /**
     * Preferences file name; KEY_SHOWN_NOTICES holds the set of shown notice ids; the prefix plus
     * a category holds that board's last-open time in milliseconds.
     */
    static final String PREF_NAME = "line_notice";
    static final String KEY_SHOWN_NOTICES = "shownNotices";
    static final String KEY_BOARD_OPENED_PREFIX = "boardOpened.";
    /**
     * Calling showBoard with this category resets the count that getNotice fetches.
     */
    static final String NEW_COUNT_BOARD = "notice";

    private static Context context;
    private static Activity currentActivity;
    /**
     * Notices fetched while no Activity was resumed; the next resumed Activity shows them, and a
     * later fetch replaces them.
     */
    private static List<Notice> pendingNotices;
    /**
     * Records a showNoticesOnlyOnce call made while context was still null, so that initialize can
     * replay it once.
     */
    private static boolean showRequestedBeforeInitialize;

    public static void initialize(Application application) {
        context = application.getApplicationContext();
        // Both fields are cleared so that a repeated initialize starts with no stale Activity or
        // parked notices.
        currentActivity = null;
        pendingNotices = null;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
                if (pendingNotices != null) {
                    // The field is cleared before showing, so a later resume does not show the
                    // same list again.
                    List<Notice> notices = pendingNotices;
                    pendingNotices = null;
                    showNotices(activity, notices);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Only the tracked Activity clears the field, so a pause from any other Activity
                // leaves the last resumed one in place.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        // Replayed after the callbacks are registered, so notices fetched now can still reach the
        // next resumed Activity.
        if (showRequestedBeforeInitialize) {
            showRequestedBeforeInitialize = false;
            showNoticesOnlyOnce();
        }
    }

    public static void setServerPhase(String phase) {
        LineNoticeConfig.setPhase(phase);
    }

    /**
     * Fetches the notice board's new count (entries since the board was last opened) and the app
     * info; the callback runs on the main thread. success is false when neither arrived.
     */
    public static void getNotice(final boolean enabledLog, final LineNoticeCallback<UnifiedNotices> callback) {
        // Before initialize the board counts as never opened.
        final long since = context == null ? 0L : getPrefs().getLong(KEY_BOARD_OPENED_PREFIX + NEW_COUNT_BOARD, 0L);
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            UnifiedNotices notices;

            @Override
            public boolean executeExceptionSafely() throws Exception {
                // since is in milliseconds from System.currentTimeMillis, as written by showBoard,
                // or 0 when the board was never opened.
                notices = LineNotice.getUnifiedNotices(NEW_COUNT_BOARD, since, enabledLog);
                // The command succeeds if either part arrived, even when the other failed.
                return notices.newCountResult || notices.appInfoResult;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                // The exception is not passed on; the callback sees only the flag and the holder.
                callback.onResult(result, new NoticeCallbackResult<UnifiedNotices>(notices));
            }
        }).executeOnExecutor(ThreadingPolicy.SIMPLE_NETWORK_IO_EXECUTOR);
    }

    /**
     * Opens the board's page and counts its entries as seen from now on.
     */
    public static void showBoard(String category) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LineNotice.getBoardUrl(category)));
            // The time is saved before the Activity starts, so even a failed start counts the
            // board's entries as seen.
            getPrefs().edit().putLong(KEY_BOARD_OPENED_PREFIX + category, System.currentTimeMillis()).apply();
            Activity activity = currentActivity;
            if (activity != null) {
                activity.startActivity(intent);
            } else {
                // Starting from the application context, with no Activity in front, requires a new
                // task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            // Any failure, such as no app for the url, is logged and not thrown to the caller.
            LOG.warn("showBoard " + category, e);
        }
    }

    /**
     * Fetches the notices and shows, on the screen in front, those not shown before.
     */
    public static void showNoticesOnlyOnce() {
        if (context == null) {
            // Asked before initialize: runs when initialize comes.
            showRequestedBeforeInitialize = true;
            return;
        }
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            List<Notice> notices;

            @Override
            public boolean executeExceptionSafely() throws Exception {
                // onResult treats a false result as a failed fetch and logs its exception.
                notices = LineNotice.getNotices(false);
                return true;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                if (!result) {
                    LOG.warn("showNoticesOnlyOnce", exception);
                    return;
                }
                // The stored set is only read here; showNotices copies it before adding ids.
                Set<String> shown = getPrefs().getStringSet(KEY_SHOWN_NOTICES, new HashSet<String>());
                List<Notice> unseen = new ArrayList<Notice>();
                for (Notice notice : notices) {
                    if (!shown.contains(notice.id)) {
                        unseen.add(notice);
                    }
                }
                if (unseen.isEmpty()) {
                    return;
                }
                if (currentActivity != null) {
                    showNotices(currentActivity, unseen);
                } else {
                    // With no resumed Activity, the list waits for onActivityResumed.
                    pendingNotices = unseen;
                }
            }
        }).executeOnExecutor(ThreadingPolicy.SIMPLE_NETWORK_IO_EXECUTOR);
    }

    static void showNotices(Activity activity, List<Notice> notices) {
        // The set returned by getStringSet must not be modified, so a copy is filled and written
        // back.
        Set<String> shown = new HashSet<String>(getPrefs().getStringSet(KEY_SHOWN_NOTICES, new HashSet<String>()));
        for (Notice notice : notices) {
            // Each notice gets its own dialog, so several unseen notices stack with the last one
            // on top.
            new AlertDialog.Builder(activity)
                    .setTitle(notice.title)
                    .setMessage(notice.body)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            // An id counts as shown as soon as its dialog is opened, not when it is dismissed.
            shown.add(notice.id);
        }
        // Written once after the loop; apply saves in the background.
        getPrefs().edit().putStringSet(KEY_SHOWN_NOTICES, shown).apply();
    }

    private static SharedPreferences getPrefs() {
        // Needs initialize first, since context is null until then.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
