/*
 * Tests notices as the app's screens use them, against a NoticeServer started once for the class.
 * One test adds a board entry, waits for the settings screen's new marker, follows the board link,
 * and checks that the marker clears on resume. Another launches ProxyActivity and then
 * HomeActivity twice and checks that the notice dialog appears only the first time. The last
 * clears the server property and checks that LANHelper.getNotice reports failure. waitFor
 * alternates sleeps with advancing the main looper, since the work runs on background executors
 * and posts its results to the main thread.
 */
package jp.quatenex.common.android.utils.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.quatenex.common.android.notice.LineNoticeCallback;
import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.model.NoticeCallbackResult;
import jp.quatenex.common.android.notice.notification.model.UnifiedNotices;
import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.HomeActivity;
import jp.quatenex.linecamera.android.activity.ProxyActivity;
import jp.quatenex.linecamera.android.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.jobs.StandIns;
import jp.quatenex.linecamera.android.settings.activity.SettingsMainActivity;
import standin.notice.NoticeServer;

/** Notices through the app's calls: the settings screen's board new count and board link, the notice at launch. */
@RunWith(RobolectricTestRunner.class)
public class LANHelperTest {

    /**
     * Static, so a single server, and the entries it holds, serves every test in the class.
     */
    private static StandIns standIns;
    private static NoticeServer server;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        standIns = StandIns.start();
        server = standIns.notice;
    }

    @AfterClass
    public static void stopServer() {
        // Stops the server that startServer started, after the last test.
        standIns.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 3000 rounds of a 10 ms sleep plus 20 ms of main-looper time, so results that are
        // posted with a delay also run.
        for (int i = 0; i < 3000 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // If the condition never held, this assertion fails the test.
        assertTrue(condition.call());
    }

    @Test
    public void settingsShowsTheBoardsNewCountAndOpeningTheBoardClearsIt() throws Exception {
        // The entry is dated one second before now.
        server.addBoardEntry("notice", new NoticeServer.Entry("1", "a", "b", System.currentTimeMillis() - 1000));
        ActivityController<SettingsMainActivity> settings = Robolectric.buildActivity(SettingsMainActivity.class,
                new Intent(app, SettingsMainActivity.class)).setup();
        // The view the settings screen shows when the board has new entries.
        final View news = settings.get().findViewById(R.id.setting_news_new);
        waitFor(() -> news.getVisibility() == View.VISIBLE);

        // Calls the click handler directly with a null view instead of clicking a view.
        settings.get().onNoticeClick(null);
        Intent board = shadowOf(settings.get()).getNextStartedActivity();
        // The board is opened at the server's base URL followed by /board/notice.
        assertTrue(board.getData().toString().startsWith(server.getBaseUrl() + "/board/notice"));

        settings.pause().resume(); // back from the board
        // Resuming checks the count again, and the marker must now be hidden.
        waitFor(() -> news.getVisibility() == View.GONE);
    }

    /** The launcher's ProxyActivity, then the screen it starts. */
    private static void launch(Intent launch) {
        // With the home flag set, ProxyActivity forwards to HomeActivity, as the next assertion
        // checks.
        BasicPreferenceAsyncImpl.instance().setUseHomeFlag(true);
        ProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class, launch).setup().get();
        Intent home = shadowOf(proxy).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        Robolectric.buildActivity(HomeActivity.class, home).setup();
    }

    @Test
    public void theNoticeShowsAtLaunchOnlyOnce() throws Exception {
        // Marks the welcome as already shown, so the latest dialog checked below is expected to be
        // the notice.
        AppPreferenceAsyncImpl.instance().setWelcomeShown(true);
        server.addNotice(new NoticeServer.Entry("n1", "Maintenance", "Tonight 2:00-3:00", System.currentTimeMillis()));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ProxyActivity.class);

        launch(launch);
        // The notice check runs in the background, so the dialog appears only after looping.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message is the notice body.
        assertEquals("Tonight 2:00-3:00", shadowOf(first).getMessage().toString());

        first.dismiss();
        launch(launch);
        // the second launch's notice check (on the app's network executor) has run and handed its answer on
        ThreadPoolExecutor network = (ThreadPoolExecutor) ThreadingPolicy.SIMPLE_NETWORK_IO_EXECUTOR;
        // Equal counts mean that no network task is queued or running, so the second launch's
        // check has finished.
        waitFor(() -> network.getCompletedTaskCount() == network.getTaskCount());
        // Runs anything that check posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is still the first one, so the second launch showed no new dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == first);
    }

    @Test
    public void withoutAServerTheCallFails() throws Exception {
        // With the server property cleared, getNotice has no server to call.
        System.clearProperty(LineNoticeConfig.SERVER_PROPERTY);
        final AtomicReference<Object[]> answer = new AtomicReference<Object[]>();
        try {
            LANHelper.getNotice(true, new LineNoticeCallback<UnifiedNotices>() {
                @Override
                public void onResult(boolean success, NoticeCallbackResult<UnifiedNotices> result) {
                    // Records the success flag and the returned data for the checks below.
                    answer.set(new Object[] { success, result.getData() });
                }
            });
            waitFor(() -> answer.get() != null);
        } finally {
            // Restored in finally so the other tests still reach the server.
            System.setProperty(LineNoticeConfig.SERVER_PROPERTY, server.getBaseUrl());
        }
        assertEquals(false, answer.get()[0]);
        // A failed call still returns a UnifiedNotices, with appInfoResult false.
        assertFalse(((UnifiedNotices) answer.get()[1]).appInfoResult);
    }
}
