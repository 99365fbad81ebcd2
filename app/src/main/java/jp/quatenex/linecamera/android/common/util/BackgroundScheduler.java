package jp.quatenex.linecamera.android.common.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.linecamera.android.edit.util.EditImageDownloader;
import jp.quatenex.linecamera.android.resource.model.attribute.DownloadableItem;
import jp.quatenex.linecamera.android.resource.model.frame.Frame;
import jp.quatenex.linecamera.android.resource.model.stamp.Stamp;

/**
 * Fetches the full images of shop items ahead of use, so a stamp or frame opens at once: each
 * image goes into the file cache where the editor looks for it, and one already there is skipped.
 * Items of other kinds (and stamps made on the device) have no such cache and are passed over.
 */
public class BackgroundScheduler {

    /** How long a reservation waits, so a scroll that keeps moving replaces it before it runs. */
    static final long RESERVE_DELAY_MS = 1000;

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static Runnable reserved;

    /** Replaces any waiting reservation with items [start, end) of the list. Call on the UI thread. */
    public static void reserveBackgroundOnUiThread(List<? extends DownloadableItem> items, int start, int end) {
        if (reserved != null) {
            MainHandler.handler.removeCallbacks(reserved);
        }
        final List<DownloadableItem> copy = new ArrayList<DownloadableItem>(items.subList(start, end));
        reserved = new Runnable() {
            @Override
            public void run() {
                reserved = null;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        runBackgroundDownload(copy);
                    }
                });
            }
        };
        MainHandler.handler.postDelayed(reserved, RESERVE_DELAY_MS);
    }

    /** Stops a background download task that is still running. */
    public static void clear(HandyAsyncTaskEx task) {
        if (task != null) {
            task.cancel(true);
        }
    }

    /** Downloads on the calling thread. */
    @SafeVarargs
    public static void runBackgroundDownload(List<? extends DownloadableItem>... lists) {
        for (List<? extends DownloadableItem> list : lists) {
            if (list == null) {
                continue;
            }
            for (DownloadableItem item : list) {
                runBackgroundDownload(item);
            }
        }
    }

    public static void runBackgroundDownload(DownloadableItem item) {
        String path = getCachePath(item);
        String url = item.getImageUrl();
        if (path == null || url == null || new File(path).exists()) {
            return;
        }
        new File(path).getParentFile().mkdirs();
        FileDownloader.downloadFile(url, path);
    }

    private static String getCachePath(DownloadableItem item) {
        if (item instanceof Stamp) {
            if (!((Stamp) item).isDownloadableItem) {
                return null;
            }
            return EditImageDownloader.getStampImageFilePath((Stamp) item)[0];
        } else if (item instanceof Frame) {
            return EditImageDownloader.getFrameImageFilePath((Frame) item)[0];
        }
        return null;
    }
}
