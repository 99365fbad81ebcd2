/*
 * Tests crash and log reporting end to end against a local NeloCollector, whose host and port
 * reach NeloLog through system properties set before any test runs. Each test first waits until
 * the application's own NeloLog.init has finished for this test's files directory. It then drives
 * the app's callers: NeloLogHelper.sendWarn, the default uncaught-exception handler,
 * CrashHandler.notifyDialog and CrashReportDialog. It polls the collector for the matching event.
 * The collector and NeloLog are static, so events pile up across tests and awaitEvent matches by
 * level and text, not by count.
 */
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
import android.os.Build;

import java.io.File;
import java.io.IOException;

import jp.quatenex.common.android.utils.util.NeloLogHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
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
 * Crash and log reports: CameraApplication's own NeloLog.init (pointed at the collector stand-in by the system
 * properties) and the app's callers (NeloLogHelper, the crash handler it installs, CrashReportDialog).
 */
@RunWith(RobolectricTestRunner.class)
public class NeloLogTest {
    /**
     * Static, so a single collector serves every test in the class, from class setup to class
     * teardown.
     */
    private static NeloCollector collector;
    private Application app;

    @BeforeClass
    public static void startCollector() throws Exception {
        collector = NeloCollector.start();
        // Set at class level so the application's init, which runs before each test, already finds
        // the collector's address.
        System.setProperty(NeloLog.COLLECTOR_HOST_PROPERTY, collector.getHost());
        System.setProperty(NeloLog.COLLECTOR_PORT_PROPERTY, String.valueOf(collector.getPort()));
    }

    @AfterClass
    public static void stopCollector() {
        // Cleared so later test classes do not pick up this collector's address.
        System.clearProperty(NeloLog.COLLECTOR_HOST_PROPERTY);
        System.clearProperty(NeloLog.COLLECTOR_PORT_PROPERTY);
        collector.stop();
    }

    @Before
    public void awaitAppInit() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // NeloLog is static and outlives a test; this test's CameraApplication has run its init (a background
        // command, then onResult on the main thread) once NeloLog writes to this test's files directory.
        String dir = app.getFilesDir().getAbsolutePath();
        // Up to 600 rounds of 50 ms (about 30 s). Each round runs pending main-looper work so that
        // init's onResult can run, then sleeps while its background command proceeds.
        for (int i = 0; i < 600 && !(NeloLog.isInit() && dir.equals(NeloLog.getFilesDir())); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Setup fails if init never pointed NeloLog at this test's files directory.
        assertEquals(dir, NeloLog.getFilesDir());
    }

    private static NeloCollector.Event awaitEvent(String logLevel, String text) throws InterruptedException {
        // A 30-second deadline for the matching event.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Waits up to 500 ms for one more event than is already held. Whatever it returns may
            // include earlier tests' events, hence the filter below.
            for (NeloCollector.Event e : collector.awaitEvents(collector.getEvents().size() + 1, 500)) {
                String exception = e.fields.get("Exception");
                // The null check skips events that carry no Exception field.
                if (logLevel.equals(e.fields.get("logLevel")) && exception != null && exception.contains(text)) {
                    return e;
                }
            }
        }
        // The message lists every collected event, to show what arrived instead.
        throw new AssertionError("no " + logLevel + " event with " + text + "; got " + collector.getEvents());
    }

    /**
     * Matches on the body, not the Exception field, and checks only what has already arrived,
     * without waiting.
     */
    private boolean collected(String text) {
        for (NeloCollector.Event e : collector.getEvents()) {
            if (e.body.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void appWarnLogReachesCollectorWithTransportFields() throws Exception {
        // The checks below show that the exception's message becomes the body and its simple class
        // name becomes errorCode.
        NeloLogHelper.sendWarn(new IOException("save failed"));

        NeloCollector.Event e = awaitEvent("WARN", "save failed");
        // Project name, version and session come from NeloLog's static state, as set by the
        // application's init.
        assertEquals(NeloLog.getProjectName(), e.projectName);
        assertEquals(NeloLog.getProjectVersion(), e.projectVersion);
        assertEquals("save failed", e.body);
        assertEquals("IOException", e.fields.get("errorCode"));
        assertEquals(NeloLog.getSessionID(), e.fields.get("SessionID"));
        assertEquals(Build.DEVICE, e.fields.get("Device")); // CameraApplication's custom message
        assertNotNull(e.fields.get("MaxMemory"));
        assertEquals(Build.MODEL, e.fields.get("DeviceModel"));
        assertTrue(e.fields.get("Platform").startsWith("Android "));
    }

    @Test
    public void logBelowLevelFilterIsNotQueued() {
        // ERROR lies above WARN, so warn must refuse the log and return false.
        NeloLog.setLogLevelFilter(Nelo2LogLevel.ERROR);
        try {
            assertFalse(NeloLog.warn("NPE", "dropped", "here"));
        } finally {
            // Restored in finally, because the static filter would otherwise drop warnings in
            // later tests.
            NeloLog.setLogLevelFilter(Nelo2LogLevel.DEBUG);
        }
    }

    @Test
    public void uncaughtExceptionIsSentAsCrash() throws Exception {
        // The application's init installs CrashHandler as the default handler; the cast in the
        // dialog test relies on this too.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new RuntimeException("uncaught in worker");
            }
        });
        t.start();
        // join returns only after the thread has died, which is after the default handler has
        // dealt with its exception.
        t.join();

        NeloCollector.Event e = awaitEvent("FATAL", "uncaught in worker");
        // Crash reports carry CrashDump as their source and a DmpData field.
        assertEquals("CrashDump", e.logSource);
        assertNotNull(e.fields.get("DmpData"));
    }

    @Test
    public void eventsWaitInTapeWhileOfflineAndAreSentAtNextStart() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clears the networks and removes both mobile and Wi-Fi info so the app sees no
        // connection.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        NeloLogHelper.sendWarn(new IOException("kept for later"));

        // The tape is named after the project name and version, with .nelocrash appended, in the
        // app's files directory.
        File tape = new File(app.getFilesDir(), NeloLog.getProjectName() + "_" + NeloLog.getProjectVersion() + ".nelocrash");
        // Polls up to about 30 s for the write to land.
        for (int i = 0; i < 600 && tape.length() == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(tape.length() > 0);
        // While offline, the report must not have reached the collector.
        assertFalse(collected("kept for later"));

        // A connected Wi-Fi network comes back before init is called again.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The next start's init (as CameraApplication calls it) reads the tape back.
        assertTrue(NeloLog.init(app, "log-collector.example", 10006, NeloLog.getProjectName(), NeloLog.getProjectVersion(), "user-1"));
        // The event sent from the tape keeps its original body.
        NeloCollector.Event e = awaitEvent("WARN", "kept for later");
        assertEquals("kept for later", e.body);
        // The tape is emptied once its events have been sent.
        assertEquals(0, tape.length());
    }

    @Test
    public void dialogModeShowsCrashReportDialogAndOkSends() throws Exception {
        CrashHandler handler = (CrashHandler) Thread.getDefaultUncaughtExceptionHandler();
        // DIALOG mode's task calls notifyDialog and then ends the process, which a test can't do.
        handler.notifyDialog(new IllegalArgumentException("dialog crash"));

        // notifyDialog starts CrashReportDialog with an intent that carries the SessionID extra.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashReportDialog.class.getName(), intent.getComponent().getClassName());
        // setup runs the activity lifecycle, which shows the dialog.
        Robolectric.buildActivity(CrashReportDialog.class, intent).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button sends the report.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work that the click posted.
        ShadowLooper.idleMainLooper();

        NeloCollector.Event e = awaitEvent("FATAL", "dialog crash");
        // The session id from the dialog's intent must reach the report.
        assertEquals(intent.getStringExtra("SessionID"), e.fields.get("SessionID"));
    }
}
