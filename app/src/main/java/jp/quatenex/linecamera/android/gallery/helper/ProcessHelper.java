/*
 * Identifies and manages this app's processes through ActivityManager's list of running processes.
 * Every method reads the static context, so setContext must be called first, and the instance
 * methods share it with the static one. Process kinds are recognised by name suffix through
 * ProcessType, and the own process is found by matching its pid.
 */
package jp.quatenex.linecamera.android.gallery.helper;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Process;

import java.util.List;

import jp.quatenex.android.common.exception.AssertException;

public class ProcessHelper {
    
    public static enum ProcessType {
        /**
         * Declaration order matters: getProcessType returns the first match, and UNKNOWN's empty
         * suffix matches every non-null name, so MAIN must come before it.
         */
        MAIN(":gallery"),UNKNOWN("");
        
        String name;
        
        ProcessType(String name) {
            this.name = name;
        }
        
        public String getName() {
            return name;
        }
        
        /**
         * Case-sensitive match on the end of the full process name. Any other name, including null, gives
         * UNKNOWN.
         */
        static ProcessType getProcessType(String name) {
            ProcessType[] arr = ProcessType.values();
            int len = arr.length;
            for (int i = 0; i < len; ++i) {
                ProcessType type = arr[i];
                // Example: a name ending in ":gallery" matches MAIN; a plain package name fails
                // MAIN and then matches UNKNOWN through endsWith("").
                if (name != null && name.endsWith(type.name)) {
                    return type;
                }
            }
            return ProcessType.UNKNOWN;
        }
    }
    
    static Context context;
    
    public static void setContext(Context context) {
        ProcessHelper.context = context;
    }
    
    @SuppressWarnings("deprecation")
    public static boolean isForeground() {
        ActivityManager actvityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = actvityManager.getRunningAppProcesses();

        // Stays true when no listed process contains the package name.
        boolean result = true;

        for (RunningAppProcessInfo info : processInfoList){
            // Uses contains rather than equals, so sub-processes named package:suffix are checked
            // too.
            if(!info.processName.contains(context.getPackageName())) {
                continue;
            }
            if(info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND || info.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                result = true;

            }
            else {
                result = false;
            }
            // Any foreground or visible match ends the loop with true; otherwise the last matching
            // process decides, giving false when every match is in the background.
            if(result) {
                break;
            }
        }

        return result;
    }
    
    /**
     * Tries to kill the first background process that has %processName% substring.
     */
    public void killBackgroundProcess(String processName) {
        AssertException.assertNotNull(context);
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : list) {
            // Substring match. Only the first matching process is considered, and the method
            // returns after it whether or not it was killed.
            if (info.processName.indexOf(processName) > -1) {
                if (!isForeground(info)) {
                    Process.killProcess(info.pid);
                }
                return;
            }
        }
    }
    
    private boolean isForeground(RunningAppProcessInfo info) {
        return info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND || info.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }
    
    public void killProcessSafely(ProcessType processType) {
        killBackgroundProcess(processType.getName());
    }
    
    /**
     * Same test as isMainProcess: true only when the own process name ends in ":gallery".
     */
    public boolean isUIProcess() {
        ProcessType type = getProcessType();
        return type.equals(ProcessType.MAIN);
    }
    
    public boolean isMainProcess() {
        return getProcessType().equals(ProcessType.MAIN);
    }
    
    public ProcessType getProcessType() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (final ActivityManager.RunningAppProcessInfo item : am.getRunningAppProcesses()) {
            if (item.pid == Process.myPid()) {
                return ProcessType.getProcessType(item.processName);
            }
        }
        // Reached when the own pid is absent from the running list.
        return ProcessType.UNKNOWN;
    }
}
