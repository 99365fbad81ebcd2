/*
 * Installs itself as the process-wide default uncaught-exception handler, keeping the handler it
 * replaced so it can pass crashes on to it or put it back in stopCrashHandler. On API level 14 and
 * above it also registers activity lifecycle callbacks. These save and restore NeloLog session
 * state through each activity's saved-instance bundle, remember the last created activity weakly,
 * and send a one-time "Nelo2 Session created" log. When a crash arrives, crashReportMode picks the
 * path: NONE and unknown modes pass it straight on, SLIENT reports it through NeloLog.crash first,
 * and DIALOG starts an AsyncTask that launches CrashReportDialog and then ends the process itself.
 */
package com.nhncorp.nelo2.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.nhncorp.nelo2.android.errorreport.ActivityLifecycleCallbacksCompat;
import com.nhncorp.nelo2.android.errorreport.ApplicationHelper;
import com.nhncorp.nelo2.android.errorreport.BrokenInfo;
import com.nhncorp.nelo2.android.errorreport.Compatibility;
import com.nhncorp.nelo2.android.util.StringUtils;

import java.lang.ref.WeakReference;

/**
 * 비정상종료상황을 처리하는 핸들러
 */
class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Tag for every logcat line written here, both the debug-only messages and the unconditional
     * Log.e calls.
     */
    private static String TAG = "[NELO2-LOGCAT] CrashHandler";

    private final Application application;
    /**
     * Read from Thread before this instance replaces it. It is the target for chaining in the
     * NONE, SLIENT and unknown paths and is restored by stopCrashHandler. It is null when no
     * handler was installed before.
     */
    private final Thread.UncaughtExceptionHandler defaultCrashHandler; // 기본 핸들러
    private final CrashReportMode crashReportMode; // 비정상종료상황시 어떻게 처리할지 모드
    private final boolean debug;

    private Transport transport = null; // 전송부
    /**
     * Weak so that remembering the last activity does not keep it alive. It starts empty, so get()
     * returns null until the first non-dialog activity is created.
     */
    private WeakReference<Activity> lastActivityCreated = new WeakReference<Activity>(null);
    
    /**
     * 비정상종료 상황 핸들러를 생성한다.
     * 
     * @param transport
     * @param application
     * @param crashReportMode
     * @param debug
     */
    public CrashHandler(Transport transport,
            Application application, CrashReportMode crashReportMode, boolean debug) {
        this.application = application;
        this.transport = transport;
        this.debug = debug;
        this.crashReportMode = crashReportMode;
        printDebugMessage("[CrashHandler] crashReportMode : " + crashReportMode);

        // Crash Report Dialog를 위해
        if (Compatibility.getAPILevel() >= 14) {
            printDebugMessage("Compatibility.getAPILevel() ?= 14");
            // The callbacks are registered on the application, so they fire for every activity in
            // the process, including CrashReportDialog itself.
            ApplicationHelper.registerActivityLifecycleCallbacks(application, new ActivityLifecycleCallbacksCompat() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    printDebugMessage("[CrashHandler] onActivityCreated called : " + activityPrintName(activity));
                    // The crash dialog is kept out of this branch. It never becomes the remembered
                    // last activity and never triggers the session-created log.
                    if (!(activity instanceof CrashReportDialog)) {
                        if(savedInstanceState != null) {
                            printDebugMessage("[onActivityCreated]  savedInstanceState not null");
                            printDebugMessage("[onActivityCreated] sendSessionLog : " + savedInstanceState.getBoolean("sendSessionLog"));
                            printDebugMessage("[onActivityCreated] SessionID : " + savedInstanceState.get("SessionID"));
                            printDebugMessage("[onActivityCreated] debug : " + savedInstanceState.getBoolean("debug"));
                            printDebugMessage("[onActivityCreated] neloEnable : " + savedInstanceState.getBoolean("neloEnable"));
                            // Each value falls back to the current NeloLog value when its key is
                            // missing. The keys match those written in onActivitySaveInstanceState
                            // below, so renaming one side breaks the restore.
                            NeloLog.setSendSessionLog(savedInstanceState.getBoolean("sendSessionLog", NeloLog.getSendSessionLog()));
                            // The SessionID from the bundle is passed to
                            // StringUtils.defaultIsNull, with the current session ID as the
                            // fallback argument.
                            NeloLog.setSessionID(StringUtils.defaultIsNull(savedInstanceState.get("SessionID"), NeloLog.getSessionID()));
                            NeloLog.setDebug(savedInstanceState.getBoolean("debug", NeloLog.getDebug()));
                            NeloLog.setNeloEnable(savedInstanceState.getBoolean("neloEnable", NeloLog.getNeloEnable()));
                            printDebugMessage("[onActivityCreated] after sendSessionLog : " + NeloLog.getSendSessionLog());
                            printDebugMessage("[onActivityCreated] after SessionID : " + NeloLog.getSessionID());
                            printDebugMessage("[onActivityCreated] after debug : " + NeloLog.getDebug());
                            printDebugMessage("[onActivityCreated] after  neloEnable : " + NeloLog.getNeloEnable());
                        }
                        printDebugMessage("!(activity instanceof CrashReportDialog called " + NeloLog.isInit());
                        lastActivityCreated = new WeakReference<Activity>(activity);
                        printDebugMessage("getSendSessionLog : " + NeloLog.getSendSessionLog() + " / getSendInitLog : " + NeloLog.getSendInitLog());
                        // Sends at most once per session: only when the session log has not been
                        // sent yet and init logging is on. Setting sendSessionLog to true
                        // afterwards makes later activities skip this block.
                        if (NeloLog.getSendSessionLog() == false && NeloLog.getSendInitLog()) {
                            String oldLogType = NeloLog.getLogType();
                            Nelo2LogLevel oldNelo2LogLovel = NeloLog.getLogLevelFilter();
                            // The filter is lowered to DEBUG and the type changed so the info
                            // message passes the filter under the "NeloInit" type. Both old values
                            // are saved first and restored right after the call.
                            NeloLog.setLogLevelFilter(Nelo2LogLevel.DEBUG);
                            NeloLog.setLogType("NeloInit");
                            NeloLog.info("Nelo2 Session created", "Nelo2 Session created");
                            printDebugMessage("NeloLog.info(\"Nelo2 Session created\", \"Nelo2 Session created\")");
                            NeloLog.setLogType(oldLogType);
                            NeloLog.setLogLevelFilter(oldNelo2LogLovel);
                            NeloLog.setSendSessionLog(true);
                        }
                    } else {
                        // Marks the session log as sent, so activities created later in this
                        // process do not send the session-created log.
                        NeloLog.setSendSessionLog(true);
                        printDebugMessage("not !(activity instanceof CrashReportDialog called ");
                    }
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    printDebugMessage("[CrashHandler] onActivityStarted called : " + activityPrintName(activity));
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    printDebugMessage("[CrashHandler] onActivityResumed called : " + activityPrintName(activity));
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    printDebugMessage("[CrashHandler] onActivityPaused called : " + activityPrintName(activity));
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    printDebugMessage("[CrashHandler] onActivityStopped called : " + activityPrintName(activity));
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    printDebugMessage("[CrashHandler] onActivitySaveInstanceState called : " + activityPrintName(activity));
                    printDebugMessage("[onActivitySaveInstanceState] sendSessionLog : " + NeloLog.getSendSessionLog());
                    printDebugMessage("[onActivitySaveInstanceState] isInitialized : " + NeloLog.isInit());
                    printDebugMessage("[onActivitySaveInstanceState] SessionID : " + NeloLog.getSessionID());
                    printDebugMessage("[onActivitySaveInstanceState] debug : " + NeloLog.getDebug());
                    printDebugMessage("[onActivitySaveInstanceState] neloEnable : " + NeloLog.getNeloEnable());
                    // Writes the state that onActivityCreated reads back when the activity is
                    // recreated from this bundle.
                    outState.putBoolean("sendSessionLog", NeloLog.getSendSessionLog());
                    outState.putBoolean("isInitialized", NeloLog.isInit());
                    outState.putString("SessionID", NeloLog.getSessionID());
                    outState.putBoolean("debug", NeloLog.getDebug());
                    outState.putBoolean("neloEnable", NeloLog.getNeloEnable());
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    printDebugMessage("[CrashHandler] onActivityDestroyed called : " + activityPrintName(activity));
                }
            });
        } else {
            printDebugMessage("CrashReportDialog.getAPILevel() < 14");
        }

        // The previous handler must be captured before setting this one. In the reverse order
        // defaultCrashHandler would be this instance, and chaining to it would call
        // uncaughtException on itself again.
        defaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        printDebugMessage("After defaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler() ");
        Thread.setDefaultUncaughtExceptionHandler(this);
        printDebugMessage("After defaultCrashHandler = Thread.setDefaultUncaughtExceptionHandler(this) ");
    }

    /**
     * Activity 에 대한 프린트 문자열을 생성한다.
     * 
     * @param activity
     * @return createdActivityPrintName
     */
    private String activityPrintName(Activity activity) {
        // The package name plus the class name relative to the package. For example, package
        // com.example.app with activity class com.example.app.ui.Main gives
        // "com.example.app/ui.Main".
        return (activity == null) ? "[Activity is null]" : activity.getPackageName() + "/" + activity.getLocalClassName();
    }

    /**
     * Nelo2 CrashHandler 를 종료한다.
     * 
     * @return isStop CrashHandler 를 unset 했으면 true
     */
    public boolean stopCrashHandler() {
        // Returns false and leaves the handler unchanged when there was no previous handler to
        // restore. The lifecycle callbacks stay registered either way.
        boolean isStop = false;
        if (defaultCrashHandler == null) {
            printDebugMessage("stopCrashHandler :  defaultCrashHandler is null > return false");
        } else {
            Thread.setDefaultUncaughtExceptionHandler(defaultCrashHandler);
            printDebugMessage("stopCrashHandler :  Thread.setDefaultUncaughtExceptionHandler(defaultCrashHandler) > return true");
            isStop = true;
        }
        return isStop;
    }

    /**
     * crash가 발생하였을때 들어오게됨.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Any exception thrown while logging or dispatching is caught below. The original crash is
        // still handed to the previous handler.
        try {
            if (crashReportMode == CrashReportMode.NONE) {
                // 아무것도 하지 않는다.
                printDebugMessage("[uncaughtException] CrashReportMode is None. Don't send any infomation");
                printDebugMessage("[uncaughtException] error occur : " + ex.toString() + " / message : " + ex.getMessage());
                defaultCrashHandler.uncaughtException(thread, ex);
            } else if (crashReportMode == CrashReportMode.SLIENT) {
                // 무조건 보낸다.
                printDebugMessage("[uncaughtException] CrashReportMode is SLIENT. Don't ask for user");
                printDebugMessage("[uncaughtException] error occur : " + ex.toString() + " / message : " + ex.getMessage());
                // Sends the report before chaining, because the default handler normally ends the
                // process and anything scheduled after it may never run.
                sendCrashLogSlient(thread, ex);
                defaultCrashHandler.uncaughtException(thread, ex);
            } else if (crashReportMode == CrashReportMode.DIALOG) {
                // 다이얼로그를 묻고 확인시에만 보낸다.
                printDebugMessage("[uncaughtException] CrashReportMode is DIALOG.");
                printDebugMessage("[uncaughtException] error occur : " + ex.toString() + " / message : " + ex.getMessage());
                // DIALOG does not chain to the previous handler. The AsyncTask shows the dialog
                // and then ends the process through endApplication.
                new CrashReportDialogAsyncTask().execute(ex);
            } else {
                // Also reached when crashReportMode is null, since each branch above compares with
                // ==. It logs with Log.e whatever the debug flag.
                Log.e(TAG, "[uncaughtException] CrashReportMode is unknown");
                Log.e(TAG, "[uncaughtException] error occur : " + ex.toString() + " / message : " + ex.getMessage());
                defaultCrashHandler.uncaughtException(thread, ex);
            }
        } catch(Exception e){
            Log.e(TAG, "[uncaughtException] error occur : " + ex.toString() + " / message : " + ex.getMessage());
            defaultCrashHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * 무조건 보내는 모드일때 들어오게 되는 메소드.
     * 
     * @param thread
     * @param brokenThrowable
     */
    private void sendCrashLogSlient(Thread thread, Throwable brokenThrowable) {
        if (brokenThrowable != null) {
            // Passes the cause to StringUtils.defaultIsNull with the throwable's message as the
            // fallback argument, and passes toString() as the second text.
            NeloLog.crash(brokenThrowable, StringUtils.defaultIsNull(brokenThrowable.getCause(), brokenThrowable.getMessage()), brokenThrowable.toString(), null);
        } else {
            NeloLog.crash(null, "Nelo2 Crash Log", "Nelo2 Crash Log");
        }
    }

    /**
     * 다이얼로그를 보여준다.
     * 
     * @param ex
     */
    public void notifyDialog(Throwable ex) {
        // With a null application no dialog starts, but the calling task still ends the process.
        if (application != null) {
            // The BrokenInfo parcel carries the throwable plus the current NeloLog settings.
            // CrashReportDialog reads the "BROKEN_INFO" and "SessionID" extras and reapplies those
            // settings before sending.
            Intent dialogIntent = new Intent(application, CrashReportDialog.class);
            try {
                BrokenInfo brokenInfo = new BrokenInfo();
                brokenInfo.setThrowable(ex);
                brokenInfo.setResDialogIcon(NeloLog.getConfig().resDialogIcon());
                brokenInfo.setResDialogTitle(NeloLog.getConfig().resDialogTitle());
                brokenInfo.setResDialogText(NeloLog.getConfig().resDialogText());
                brokenInfo.setCrashReportMode(NeloLog.getCrashMode());
                brokenInfo.setNeloSendMode(NeloLog.getNeloSendMode());
                brokenInfo.setNeloEnable(NeloLog.getNeloEnable());
                brokenInfo.setNeloDebug(NeloLog.getDebug());
                brokenInfo.setMaxFileSize(NeloLog.getMaxFileSize());
                brokenInfo.setSendInitLog(NeloLog.getSendInitLog());
                dialogIntent.putExtra("BROKEN_INFO", brokenInfo);
                dialogIntent.putExtra("SessionID", NeloLog.getSessionID());
                // Needed because the activity is started from the Application context, not from an
                // Activity.
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                application.startActivity(dialogIntent);
            } catch (Exception e){
                // A failure here is only logged. doInBackground still calls endApplication
                // afterwards.
                Log.e(TAG, "[notifyDialog] notifyDialog : " + e.toString() + " / message : " + e.getMessage());
            }
        }
    }

    /**
     * 프로세스를 종료한다.
     */
    private void endApplication() {
        // Finishes the remembered activity, if it is still alive, before the process is killed,
        // then clears the reference.
        Activity lastActivity = lastActivityCreated.get();
        if (lastActivity != null) {
            lastActivity.finish(); // 마지막 activity를 종료시킨다.
            lastActivityCreated.clear();
        }
        // Kills the process by its own pid and then calls System.exit as well.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }

    /**
     * 디버그 문구. 디버그 모드가 아니면 아무것도 하지 않는다.
     * 
     * @param msg
     */
    private void printDebugMessage(String msg) {
        // debug is fixed at construction, so later NeloLog.setDebug calls do not change this
        // output.
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Runs notifyDialog on a background thread. It needs exactly one throwable and ends the
     * process whether or not the dialog was started.
     */
    public class CrashReportDialogAsyncTask extends
            AsyncTask<Throwable, Void, Void> {

        @Override
        protected Void doInBackground(Throwable... errors) {
            if (errors != null && errors.length == 1) {
                CrashHandler.this.notifyDialog(errors[0]);
            } else
                Log.e(TAG, "[CrashReportDialogAsyncTask] doInBackground : errors is null or length is not 1");
            CrashHandler.this.endApplication();
            return null;
        }
    }
}
