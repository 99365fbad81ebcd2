package jp.quatenex.common.android.utils.helper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The executors of the app, one per kind of work. Disk and database work is serialized on one
 * thread each so that writes keep their order; network work runs a few at a time.
 */
public class ThreadingPolicy {

    public static final ExecutorService DB_IO_EXECUTOR = CustomAsyncTask.getNewSingleThreadExecutor();
    public static final ExecutorService FILE_IO_EXECUTOR = CustomAsyncTask.getNewSingleThreadExecutor();
    public static final ExecutorService LOCAL_IO_EXECUTOR = CustomAsyncTask.getNewSingleThreadExecutor();
    public static final ExecutorService SAVE_IO_EXECUTOR = CustomAsyncTask.getNewSingleThreadExecutor();
    public static final ExecutorService CACHE_EXECUTOR = CustomAsyncTask.getNewSingleThreadExecutor();
    public static final ExecutorService GALLERY_EXECUTOR = CustomAsyncTask.getNewSingleThreadExecutor();
    public static final ExecutorService SHOP_MAIN_EXECUTOR = CustomAsyncTask.getNewSingleThreadExecutor();
    public static final ExecutorService VIDEO_ENCORDING_EXECUTOR = CustomAsyncTask.getNewSingleThreadExecutor();
    public static final ExecutorService SIMPLE_IO_EXECUTOR =
            Executors.newFixedThreadPool(2, CustomAsyncTask.DAEMON_THREADS);
    public static final ExecutorService SIMPLE_NETWORK_IO_EXECUTOR =
            Executors.newFixedThreadPool(3, CustomAsyncTask.DAEMON_THREADS);
    public static final ExecutorService STICKER_NETWORK_EXECUTOR =
            Executors.newFixedThreadPool(3, CustomAsyncTask.DAEMON_THREADS);
}
