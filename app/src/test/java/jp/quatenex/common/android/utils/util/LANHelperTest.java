package jp.quatenex.common.android.utils.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.quatenex.common.android.notice.LineNoticeCallback;
import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.model.NoticeCallbackResult;
import jp.quatenex.common.android.notice.notification.model.UnifiedNotices;
import standin.notice.NoticeServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LANHelperTest {

    private NoticeServer server;

    @Before
    public void setUp() throws Exception {
        server = new NoticeServer(0).start();
        System.setProperty(LineNoticeConfig.SERVER_PROPERTY, server.getBaseUrl());
        LANHelper.initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(LineNoticeConfig.SERVER_PROPERTY);
    }

    private Object[] getNotice() throws InterruptedException {
        final AtomicReference<Object[]> answer = new AtomicReference<Object[]>();
        LANHelper.getNotice(true, new LineNoticeCallback<UnifiedNotices>() {
            @Override
            public void onResult(boolean success, NoticeCallbackResult<UnifiedNotices> result) {
                answer.set(new Object[] { success, result.getData() });
            }
        });
        for (int i = 0; i < 500 && answer.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer.get();
    }

    @Test
    public void getNoticeBringsBackNewCountAndAppInfoThatTheServerHolds() throws Exception {
        long now = System.currentTimeMillis();
        server.addBoardEntry("notice", new NoticeServer.Entry("1", "a", "b", now - 1000));
        server.addBoardEntry("notice", new NoticeServer.Entry("2", "c", "d", now - 500));
        server.addBoardEntry("help", new NoticeServer.Entry("3", "e", "f", now));
        server.setAppInfo("2.5.0", "250", "market://details?id=x");

        Object[] answer = getNotice();
        assertEquals(true, answer[0]);
        UnifiedNotices data = (UnifiedNotices) answer[1];
        assertTrue(data.newCountResult);
        assertEquals(2, data.newCount.getNewCount());
        assertTrue(data.appInfoResult);
        assertEquals("2.5.0", data.appInfo.version);
        assertEquals("250", data.appInfo.versionCode);
    }

    @Test
    public void openingTheBoardClearsItsNewCount() throws Exception {
        server.addBoardEntry("notice", new NoticeServer.Entry("1", "a", "b", System.currentTimeMillis() - 1000));

        LANHelper.showBoard("notice");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertTrue(started.getData().toString().startsWith(server.getBaseUrl() + "/board/notice"));

        UnifiedNotices data = (UnifiedNotices) getNotice()[1];
        assertEquals(0, data.newCount.getNewCount());
    }

    @Test
    public void aNoticeIsShownOnlyOnce() throws Exception {
        server.addNotice(new NoticeServer.Entry("n1", "Maintenance", "Tonight 2:00-3:00", System.currentTimeMillis()));
        Robolectric.buildActivity(Activity.class).setup();

        LANHelper.showNoticesOnlyOnce();
        AlertDialog first = waitForDialog(null);
        assertNotNull(first);
        assertEquals("Tonight 2:00-3:00", shadowOf(first).getMessage().toString());

        first.dismiss();
        LANHelper.showNoticesOnlyOnce();
        assertNull(waitForDialog(first));
    }

    private AlertDialog waitForDialog(AlertDialog previous) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (latest != null && latest != previous) {
                return latest;
            }
        }
        return null;
    }

    @Test
    public void withoutAServerTheCallFails() throws Exception {
        System.clearProperty(LineNoticeConfig.SERVER_PROPERTY);
        Object[] answer = getNotice();
        assertEquals(false, answer[0]);
        assertFalse(((UnifiedNotices) answer[1]).appInfoResult);
    }
}
