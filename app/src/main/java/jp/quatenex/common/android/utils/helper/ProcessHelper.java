package jp.quatenex.common.android.utils.helper;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Process;

/**
 * Tells which of the app's processes this one is. The main process runs under the package name
 * itself; the others (":deco") under the package name and a suffix.
 */
public class ProcessHelper {

    public enum ProcessType {
        MAIN, UNKNOWN
    }

    static Context context;

    public static void setContext(Context context) {
        ProcessHelper.context = context;
    }

    /** True while one of the app's processes is in the foreground or visible (or none is listed). */
    public static boolean isForeground() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean found = false;
        for (RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.processName.startsWith(context.getPackageName())) {
                if (isForeground(info)) {
                    return true;
                }
                found = true;
            }
        }
        return !found;
    }

    private static boolean isForeground(RunningAppProcessInfo info) {
        return info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND || info.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    private static ProcessType typeOf(RunningAppProcessInfo info) {
        return context.getPackageName().equals(info.processName) ? ProcessType.MAIN : ProcessType.UNKNOWN;
    }

    /** This process's type, looked up by pid; UNKNOWN when it is not listed. */
    public ProcessType getProcessType() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) {
                return typeOf(info);
            }
        }
        return ProcessType.UNKNOWN;
    }

    /** Kills the process of that type, unless it is in the foreground or visible. */
    public void killProcessSafely(ProcessType processType) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (typeOf(info) == processType && !isForeground(info)) {
                Process.killProcess(info.pid);
            }
        }
    }
}
