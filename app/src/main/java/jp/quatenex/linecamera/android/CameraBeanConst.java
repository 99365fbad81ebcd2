/*
 * Holds shared names and numbers for resource loading: storage directory names for generic, stamp,
 * frame and fallback resources, lookup keys that name image downloaders, listeners and memory or
 * file cachers, and the positions of the stamp, frame and fallback file cachers.
 */
package jp.quatenex.linecamera.android;

public class CameraBeanConst {
    public static final String GENERIC_RESOURCE_DIR = "resource";

    // about stamp
    public static final String STAMP_DIR = "stamp";
    // about frame
    public static final String FRAME_DIR = "frame_v4";

    public static final String NO_RESOURCE_DIR = "no_resource_v2";

    /**
     * Count of file cachers used for background downloads.
     */
    public static final int FILE_CACHER_SIZE_FOR_BG_DOWNLOAD = 3;

    public static final String IMAGE_DOWNLOADER_LISTENER = "cameraImageDownloaderListener";

    public static final String STAMP_ORIG_IMAGE_DOWNLOADER_LISTENER = "stampOrigImageDownloaderListener";

    public static final String FRAME_ORIG_IMAGE_DOWNLOADER_LISTENER = "frameOrigImageDownloaderListener";

    public static final String NO_RESOURCE_BIG_IMAGE_DOWNLOADER = "noResourceBigImageDownloader";
    public static final String NO_RESOURCE_SMALL_IMAGE_DOWNLOADER = "noResourceSmallImageDownloader";
    public static final String GENERIC_RESOURCE_IMAGE_FILE_CACHER = "genericResourceImageFileCacher";
    public static final String BIG_IMAGE_MEMORY_CACHER = "bigImageMemoryCacher";
    public static final String SMALL_IMAGE_MEMORY_CACHER = "smallImageMemoryCacher";

    public static final String NO_RESOURCE_IMAGE_FILE_CACHER = "noResourceImageFileCacher";

    /**
     * Stamp, frame and fallback cachers take positions 0, 1 and 2; the three values must stay
     * distinct.
     */
    public static final int STAMP_IMAGE_FILE_CACHER_IDX = 0;
    public static final int FRAME_IMAGE_FILE_CACHER_IDX = 1;
    public static final int NO_RESOURCE_IMAGE_FILE_CACHER_IDX = 2;

}
