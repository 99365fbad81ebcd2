package jp.quatenex.linecamera.android.shooting.record.utils;

public class ThreadUtil {

    /**
     * Starts runnable on a new thread of the given name and returns that thread.
     */
    public static Thread startThread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.start();
        return thread;
    }
}
