package jp.quatenex.common.android.utils.helper;

import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * AsyncTask base of the library's tasks.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /** Background threads that do not keep the process alive by themselves. */
    static final ThreadFactory DAEMON_THREADS = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "CustomAsyncTask");
            t.setDaemon(true);
            return t;
        }
    };

    /**
     * An executor that runs its work one at a time, in order, on its own thread.
     */
    public static ExecutorService getNewSingleThreadExecutor() {
        return Executors.newSingleThreadExecutor(DAEMON_THREADS);
    }
}
