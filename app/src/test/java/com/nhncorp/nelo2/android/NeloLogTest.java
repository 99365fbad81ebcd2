package com.nhncorp.nelo2.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.nelo.NeloCollector;

/**
 * Crash and log reports from NeloLog.init (called as CameraApplication calls it) to the
 * collector stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NeloLogTest {
    private NeloCollector collector;
    private Application app;
    private Thread.UncaughtExceptionHandler originalHandler;

    @Before
    public void setUp() throws Exception {
        collector = NeloCollector.start();
        System.setProperty(NeloLog.COLLECTOR_HOST_PROPERTY, collector.getHost());
        System.setProperty(NeloLog.COLLECTOR_PORT_PROPERTY, String.valueOf(collector.getPort()));
        app = RuntimeEnvironment.getApplication();
        // CameraApplication.onCreate starts NeloLog.init in the background; it ends before each test's own init.
        for (int i = 0; i < 100 && !NeloLog.isInit(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Android always has a default handler; the crash handler hands crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
            }
        });
        NeloLog.setCrashMode(CrashReportMode.SLIENT);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(originalHandler);
        System.clearProperty(NeloLog.COLLECTOR_HOST_PROPERTY);
        System.clearProperty(NeloLog.COLLECTOR_PORT_PROPERTY);
        collector.stop();
    }

    private void init() {
        assertTrue(NeloLog.init(app, "log-collector.example", 10006, "camera-test", "1.2.3", "user-1"));
    }

    private NeloCollector.Event awaitEvent(String logLevel) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            for (NeloCollector.Event e : collector.awaitEvents(collector.getEvents().size() + 1, 500)) {
                if (logLevel.equals(e.fields.get("logLevel"))) {
                    return e;
                }
            }
        }
        throw new AssertionError("no " + logLevel + " event; got " + collector.getEvents());
    }

    @Test
    public void errorLogReachesCollectorWithTransportFields() throws Exception {
        init();
        NeloLog.putCustomMessage("Device", "robo");
        assertTrue(NeloLog.error(new IllegalStateException("camera broke"), "CAMERA_CONNECTION_FAILED", "camera connection failed"));

        NeloCollector.Event e = awaitEvent("ERROR");
        assertEquals("camera-test", e.projectName);
        assertEquals("1.2.3", e.projectVersion);
        assertEquals("camera connection failed", e.body);
        assertEquals("CAMERA_CONNECTION_FAILED", e.fields.get("errorCode"));
        assertEquals("user-1", e.fields.get("UserId"));
        assertEquals("robo", e.fields.get("Device"));
        assertEquals(android.os.Build.MODEL, e.fields.get("DeviceModel"));
        assertTrue(e.fields.get("Platform").startsWith("Android "));
        assertTrue(e.fields.get("Exception").contains("camera broke"));
    }

    @Test
    public void logBelowLevelFilterIsNotQueued() throws Exception {
        init();
        NeloLog.setLogLevelFilter(Nelo2LogLevel.ERROR);
        try {
            assertFalse(NeloLog.warn("NPE", "dropped", "here"));
        } finally {
            NeloLog.setLogLevelFilter(Nelo2LogLevel.DEBUG);
        }
    }

    @Test
    public void uncaughtExceptionIsSentAsCrash() throws Exception {
        init();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new RuntimeException("uncaught in worker");
            }
        });
        t.start();
        t.join();

        NeloCollector.Event e = awaitEvent("FATAL");
        assertEquals("CrashDump", e.logSource);
        assertTrue(e.fields.get("Exception").contains("uncaught in worker"));
        assertNotNull(e.fields.get("DmpData"));
    }

    @Test
    public void eventsWaitInTapeWhileOfflineAndAreSentAtNextInit() throws Exception {
        init();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        NeloLog.error(new RuntimeException("offline"), "OFFLINE", "kept for later");

        File tape = new File(app.getFilesDir(), "camera-test_1.2.3.nelocrash");
        long end = System.currentTimeMillis() + 15000;
        while (tape.length() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(tape.length() > 0);
        assertTrue(collector.getEvents().isEmpty());

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        init();
        NeloCollector.Event e = awaitEvent("ERROR");
        assertEquals("kept for later", e.body);
        assertEquals(0, tape.length());
    }

    @Test
    public void dialogModeShowsCrashReportDialogAndOkSends() throws Exception {
        NeloLog.setCrashMode(CrashReportMode.DIALOG);
        try {
            init();
        } finally {
            NeloLog.setCrashMode(CrashReportMode.SLIENT);
        }
        CrashHandler handler = (CrashHandler) Thread.getDefaultUncaughtExceptionHandler();
        // The dialog mode's task ends the process after this call, which a test can't do.
        handler.notifyDialog(new IllegalArgumentException("dialog crash"));

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashReportDialog.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(CrashReportDialog.class, intent).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        NeloCollector.Event e = awaitEvent("FATAL");
        assertTrue(e.fields.get("Exception").contains("dialog crash"));
        assertEquals(NeloLog.getSessionID(), e.fields.get("SessionID"));
    }
}
