package jp.quatenex.common.android.utils.helper;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.ImageDownloaderImpl;
import jp.quatenex.common.android.image.ImageMemoryCacherImpl;
import jp.quatenex.linecamera.android.CameraBeanConst;

/**
 * Frees the images that CameraImageDownloaderInitializer's memory cachers hold.
 */
public class CameraImageCacheHelper {

    /**
     * @param forceToRelease release images that are still referenced, too
     */
    public static void clearMemoryCache(boolean forceToRelease) {
        BeanContainer container = BeanContainerImpl.instance();
        container.getBean(CameraBeanConst.BIG_IMAGE_MEMORY_CACHER, ImageMemoryCacherImpl.class).clearCache(forceToRelease);
        container.getBean(CameraBeanConst.SMALL_IMAGE_MEMORY_CACHER, ImageMemoryCacherImpl.class).clearCache(forceToRelease);
    }

    /**
     * Also drops the downloads still waiting in every downloader's queue.
     */
    public static void clearMemoryCacheAndTask(boolean forceToRelease) {
        for (ImageDownloaderImpl downloader : CameraImageDownloaderInitializer.DOWNLOADERS) {
            downloader.clearTasks();
        }
        clearMemoryCache(forceToRelease);
    }
}
