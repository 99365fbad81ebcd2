/*
 * All state is static, so a process has one reporter. Until init succeeds, info, warn, error and
 * crash return false. Log calls turn a message into a NeloEvent through the Transport and put it
 * on the LogQueue that the daemon LogSendThread drains, while crash calls go straight to the
 * Transport. Setters may run before init: debug, sendInitLog, crashMode and neloSendMode set that
 * way survive it, because init fills only the ones still null from the NeloConf annotation.
 */
package com.nhncorp.nelo2.android;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.nhncorp.nelo2.android.errorreport.BrokenInfo;
import com.nhncorp.nelo2.annotation.NeloConf;

import java.util.Locale;
import java.util.UUID;

/**
 * The entry point of the log and crash reporter. init makes the Transport, the in-memory
 * LogQueue with the thread that sends it, and the CrashHandler; logs below the level filter
 * are dropped, the rest are queued as NeloEvents.
 * <p>
 * The system properties nelo2.collector.host and nelo2.collector.port, when set, replace the
 * collector address given to init (used to point the reporter at a local collector).
 */
public class NeloLog {
    private static final String TAG = "[NELO2-LOGCAT] NeloLog";
    public static final String COLLECTOR_HOST_PROPERTY = "nelo2.collector.host";
    public static final String COLLECTOR_PORT_PROPERTY = "nelo2.collector.port";

    /**
     * Set true near the end of init and back to false if any step throws, including the
     * existing-log check that follows it.
     */
    private static boolean initialized = false;
    private static Transport transport;
    private static LogQueue logQueue;
    private static LogSendThread logSendThread;
    private static CrashHandler crashHandler;
    /**
     * A configuration built with no annotation, so the getters that fall back to config have
     * values before init.
     */
    private static Nelo2Configuration config = new Nelo2Configuration(null);
    private static String filesDir;
    private static String projectName;
    private static String projectVersion;
    /**
     * Stays "-" until init replaces it with a random UUID.
     */
    private static String sessionID = "-";
    private static CrashReportMode crashMode;
    private static NeloSendMode neloSendMode;
    /**
     * DEBUG has the lowest ordinal, so by default no level is filtered out.
     */
    private static Nelo2LogLevel logLevelFilter = Nelo2LogLevel.DEBUG;
    /**
     * 1024 * 1024 = 1,048,576; only stored and returned here.
     */
    private static int maxFileSize = 1024 * 1024;
    /**
     * Boxed so that null means no setter has run yet; see init.
     */
    private static Boolean debug;
    private static Boolean sendInitLog;
    private static boolean neloEnable = true;
    private static boolean sendSessionLog = false;

    /**
     * Synchronized so two callers cannot start two send threads at once. Any exception is logged
     * and makes it return false with initialized false, for example a failed parse of the port
     * property.
     */
    public static synchronized boolean init(Application application, String reportServer, int reportPort,
                                            String appId, String version, String userId) {
        try {
            // Reads NeloConf from the concrete Application subclass; with none, the annotation is
            // null as in the starting config.
            config = new Nelo2Configuration(application.getClass().getAnnotation(NeloConf.class));
            if (debug == null) debug = config.debug();
            if (sendInitLog == null) sendInitLog = config.sendInitLog();
            if (crashMode == null) crashMode = config.mode();
            if (neloSendMode == null) neloSendMode = config.sendMode();

            // Set properties win over the arguments. A port property of "8080" gives reportPort
            // 8080, while "abc" throws NumberFormatException, caught below.
            String host = System.getProperty(COLLECTOR_HOST_PROPERTY);
            if (host != null && host.length() > 0) {
                reportServer = host;
            }
            String port = System.getProperty(COLLECTOR_PORT_PROPERTY);
            if (port != null && port.length() > 0) {
                reportPort = Integer.parseInt(port);
            }

            filesDir = application.getFilesDir().getAbsolutePath();
            projectName = appId;
            projectVersion = version;
            // Each init starts a new session, replacing any id given earlier to setSessionID.
            sessionID = UUID.randomUUID().toString();

            transport = new Transport(application, appId, version, reportServer, reportPort, userId, sessionID, debug);
            transport.setEnableLogcatMain(config.enableSendLogCatMain());
            transport.setEnableLogcatRadio(config.enableSendLogCatRadio());
            transport.setEnableLogcatEvents(config.enableSendLogCatEvents());
            // Written straight into the handle that the Transport reports with.
            transport.getHandle().logSource = config.logSource();
            transport.getHandle().logType = config.logType();
            Locale locale = Locale.getDefault();
            transport.setLocale(locale.toString());
            transport.setCountryCode(locale.getCountry());
            TelephonyManager tm = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
            // The carrier is set only when the operator name is non-empty.
            if (tm != null && tm.getNetworkOperatorName() != null && tm.getNetworkOperatorName().length() > 0) {
                transport.setCarrier(tm.getNetworkOperatorName());
            }

            // On a repeat init the old thread is interrupted, and a new queue and thread replace
            // it; the old queue's events are not copied over.
            if (logSendThread != null) {
                logSendThread.interrupt();
            }
            logQueue = new LogQueue();
            logQueue.setDebug(debug);
            logSendThread = new LogSendThread(logQueue, transport);
            logSendThread.setDebug(debug);
            logSendThread.setDaemon(true);
            logSendThread.start();

            // The previous crash handler is stopped before one is made for the new transport.
            if (crashHandler != null) {
                crashHandler.stopCrashHandler();
            }
            crashHandler = new CrashHandler(transport, application, crashMode, debug);
            initialized = true;

            // Events kept in the device file while they could not be sent are queued again.
            new FileHandler(debug).checkExistingLog();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "[init] failed : " + e);
            initialized = false;
            return false;
        }
    }

    public static boolean isInit() {
        return initialized;
    }

    public static boolean info(String errorCode, String message) {
        return sendLog(Nelo2LogLevel.INFO, null, errorCode, message, null);
    }

    public static boolean warn(String errorCode, String message, String location) {
        return sendLog(Nelo2LogLevel.WARN, null, errorCode, message, location);
    }

    public static boolean warn(Throwable throwable, String errorCode, String message) {
        return sendLog(Nelo2LogLevel.WARN, throwable, errorCode, message, null);
    }

    public static boolean error(Throwable throwable, String errorCode, String message) {
        return sendLog(Nelo2LogLevel.ERROR, throwable, errorCode, message, null);
    }

    /**
     * The order of checks matters: disabled or not initialized comes first, then the level filter.
     * With the filter at WARN, INFO (ordinal 1) is below WARN (2) and returns false, while ERROR
     * passes. The result is whether the queue accepted the event.
     */
    private static boolean sendLog(Nelo2LogLevel level, Throwable throwable, String errorCode, String message, String location) {
        if (!initialized || !neloEnable) {
            return false;
        }
        if (!level.isAtLeast(logLevelFilter)) {
            return false;
        }
        try {
            NeloEvent event = transport.getNeloEvent(message, level.name(), errorCode, location, System.currentTimeMillis(), throwable);
            return logQueue.put(event);
        } catch (Exception e) {
            Log.e(TAG, "[sendLog] failed : " + e);
            return false;
        }
    }

    public static boolean crash(Throwable throwable, String errorCode, String message) {
        return crash(throwable, errorCode, message, null);
    }

    /**
     * Crashes skip the level filter and the queue, going straight to the Transport as FATAL with
     * the stored sessionID.
     */
    public static boolean crash(Throwable throwable, String errorCode, String message, String location) {
        if (!initialized || !neloEnable) {
            return false;
        }
        try {
            return transport.sendCrashReport(Nelo2LogLevel.FATAL, location, errorCode, message, null, sessionID, throwable);
        } catch (Exception e) {
            Log.e(TAG, "[crash] failed : " + e);
            return false;
        }
    }

    /**
     * Uses the session id passed in, not the stored one.
     */
    public static boolean crash(BrokenInfo brokenInfo, String errorCode, String message, String location, String sessionId) {
        if (!initialized || !neloEnable) {
            return false;
        }
        try {
            return transport.sendCrashReport(Nelo2LogLevel.FATAL, location, errorCode, message, null, sessionId, brokenInfo);
        } catch (Exception e) {
            Log.e(TAG, "[crash] failed : " + e);
            return false;
        }
    }

    /**
     * Needs only a transport, not a successful init, so it also works after an init that failed
     * past creating the Transport.
     */
    public static boolean putCustomMessage(String key, String value) {
        if (transport == null) {
            return false;
        }
        try {
            return transport.putCustomMessage(key, value);
        } catch (Exception e) {
            Log.e(TAG, "[putCustomMessage] failed : " + e);
            return false;
        }
    }

    /**
     * Package-private; null before the first init.
     */
    static LogQueue getLogQueue() {
        return logQueue;
    }

    public static Nelo2Configuration getConfig() {
        return config;
    }

    public static String getFilesDir() {
        return filesDir;
    }

    public static String getProjectName() {
        return projectName;
    }

    public static String getProjectVersion() {
        return projectVersion;
    }

    public static String getSessionID() {
        return sessionID;
    }

    public static void setSessionID(String id) {
        sessionID = id;
    }

    public static CrashReportMode getCrashMode() {
        return crashMode;
    }

    public static void setCrashMode(CrashReportMode mode) {
        crashMode = mode;
    }

    public static NeloSendMode getNeloSendMode() {
        // Without a setter value, the mode comes from config.
        return neloSendMode == null ? config.sendMode() : neloSendMode;
    }

    public static void setNeloSendMode(NeloSendMode mode) {
        neloSendMode = mode;
    }

    public static Nelo2LogLevel getLogLevelFilter() {
        return logLevelFilter;
    }

    public static void setLogLevelFilter(Nelo2LogLevel level) {
        logLevelFilter = level;
    }

    public static String getLogType() {
        // Before a transport exists, the value comes from config.
        return transport == null ? config.logType() : transport.getLogType();
    }

    /**
     * Before init this does nothing, and init then uses config.logType().
     */
    public static void setLogType(String logType) {
        if (transport == null) {
            return;
        }
        try {
            transport.setLogType(logType);
        } catch (Exception e) {
            Log.e(TAG, "[setLogType] failed : " + e);
        }
    }

    public static int getMaxFileSize() {
        return maxFileSize;
    }

    public static void setMaxFileSize(int size) {
        maxFileSize = size;
    }

    public static boolean getDebug() {
        // An unset (null) value counts as false.
        return debug != null && debug;
    }

    public static void setDebug(boolean enable) {
        debug = enable;
    }

    public static boolean getNeloEnable() {
        return neloEnable;
    }

    /**
     * Only the flag changes: log and crash calls then return false, and the send thread is not
     * stopped.
     */
    public static void setNeloEnable(boolean enable) {
        neloEnable = enable;
    }

    public static boolean getSendInitLog() {
        return sendInitLog == null ? config.sendInitLog() : sendInitLog;
    }

    /**
     * A value set here, even before init, is kept by init.
     */
    public static void setSendInitLog(boolean enable) {
        sendInitLog = enable;
    }

    public static boolean getSendSessionLog() {
        return sendSessionLog;
    }

    public static void setSendSessionLog(boolean sent) {
        sendSessionLog = sent;
    }
}
