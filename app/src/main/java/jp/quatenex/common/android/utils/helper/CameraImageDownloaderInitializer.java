/*
 * Builds the shared image-loading objects and publishes each one in the bean container under a
 * name that other code looks up. Two memory cachers are shared by all downloaders: original-size
 * images use the big one and thumbnails the small one. Each file cacher is shared by the
 * downloaders of its prefix and location, so a file saved by one is found by the others. Every
 * downloader is also added to the static DOWNLOADERS list, which is emptied at the start so a
 * repeated call keeps no stale downloaders.
 */
package jp.quatenex.common.android.utils.helper;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.ImageDownloaderImpl;
import jp.quatenex.common.android.image.ImageFileCacherImpl;
import jp.quatenex.common.android.image.ImageMemoryCacherImpl;
import jp.quatenex.common.android.image.PlatformUtils;
import jp.quatenex.common.android.image.ResourceImageFileCacherImpl;
import jp.quatenex.linecamera.android.CameraBeanConst;

/**
 * Registers the app's image loading parts in the bean container: the two memory cachers (big
 * images, small images), a file cacher per stamp/frame location plus the no-resource and the
 * generic-resource ones, the image downloaders that the resource types and screens look up by
 * name, the shared download listeners and the download exception listener.
 */
public class CameraImageDownloaderInitializer {

    /**
     * The small cacher's capacity is ten times the big one's.
     */
    static final int BIG_IMAGE_MEMORY_CAPACITY = 6;
    static final int SMALL_IMAGE_MEMORY_CAPACITY = 60;

    /**
     * Bean names join a prefix, a location and a suffix: "stamp" + "Remote" +
     * "OrigImageDownloader" gives "stampRemoteOrigImageDownloader", so renaming an entry renames
     * every bean built from it.
     */
    static final String[] RESOURCE_PREFIXES = { "stamp", "frame" };
    static final String[] LOCATIONS = { "Remote", "Local" };

    /** Every downloader registered, for CameraImageCacheHelper to clear their tasks. */
    static final List<ImageDownloaderImpl> DOWNLOADERS = new ArrayList<ImageDownloaderImpl>();

    private final BeanContainer container = BeanContainerImpl.instance();

    public void populateCameraImageDownloader(Application application) {
        Context context = application.getApplicationContext();
        PlatformUtils.setContext(context);
        DOWNLOADERS.clear();

        ImageMemoryCacherImpl bigCacher = new ImageMemoryCacherImpl(BIG_IMAGE_MEMORY_CAPACITY);
        ImageMemoryCacherImpl smallCacher = new ImageMemoryCacherImpl(SMALL_IMAGE_MEMORY_CAPACITY);
        container.registerBean(CameraBeanConst.BIG_IMAGE_MEMORY_CACHER, bigCacher);
        container.registerBean(CameraBeanConst.SMALL_IMAGE_MEMORY_CACHER, smallCacher);

        OnDownloadExceptionListenerImpl exceptionListener = new OnDownloadExceptionListenerImpl();
        container.registerBean(OnDownloadExceptionListenerImpl.class, exceptionListener);

        ImageDownloaderSimpleListener simpleListener = new ImageDownloaderSimpleListener();
        container.registerBean(CameraBeanConst.IMAGE_DOWNLOADER_LISTENER, simpleListener);

        for (String prefix : RESOURCE_PREFIXES) {
            // Any prefix other than "stamp" maps to FRAME_DIR here and to the frame listener bean
            // below.
            String dir = "stamp".equals(prefix) ? CameraBeanConst.STAMP_DIR : CameraBeanConst.FRAME_DIR;
            ImageFileCacherImpl remoteCacher = null;
            for (String location : LOCATIONS) {
                boolean remote = "Remote".equals(location);
                // Remote files go to the directory with "_remote" appended and are cleaned up;
                // local files keep the plain directory and are not cleaned up.
                ImageFileCacherImpl fileCacher = newFileCacher(new ImageFileCacherImpl(), dir + (remote ? "_remote" : ""), remote);
                container.registerBean(prefix + location + "ImageFileCacher", fileCacher);
                // Kept for the per-prefix original-image listener registered after the loop;
                // because LOCATIONS contains "Remote", it is set by then.
                if (remote) {
                    remoteCacher = fileCacher;
                }
                ImageDownloaderListenerWithFileCache origListener = new ImageDownloaderListenerWithFileCache(fileCacher);
                // Three downloaders per prefix and location, 12 in all: originals use the big
                // memory cacher, both thumbnail kinds the small one, and all three share the
                // location's file cacher.
                register(prefix + location + "OrigImageDownloader", bigCacher, fileCacher, origListener, exceptionListener);
                register(prefix + location + "ThumbImageDownloader", smallCacher, fileCacher, simpleListener, exceptionListener);
                register(prefix + location + "ThumbImageDownloaderList", smallCacher, fileCacher, simpleListener, exceptionListener);
            }
            container.registerBean("stamp".equals(prefix) ? CameraBeanConst.STAMP_ORIG_IMAGE_DOWNLOADER_LISTENER
                    : CameraBeanConst.FRAME_ORIG_IMAGE_DOWNLOADER_LISTENER, new ImageDownloaderListenerWithFileCache(remoteCacher));
        }

        // One cleaned-up file cacher serves a big and a small downloader, bringing DOWNLOADERS to
        // 14.
        ImageFileCacherImpl noResourceCacher = newFileCacher(new ImageFileCacherImpl(), CameraBeanConst.NO_RESOURCE_DIR, true);
        container.registerBean(CameraBeanConst.NO_RESOURCE_IMAGE_FILE_CACHER, noResourceCacher);
        register(CameraBeanConst.NO_RESOURCE_BIG_IMAGE_DOWNLOADER, bigCacher, noResourceCacher, simpleListener, exceptionListener);
        register(CameraBeanConst.NO_RESOURCE_SMALL_IMAGE_DOWNLOADER, smallCacher, noResourceCacher, simpleListener, exceptionListener);

        // The generic cacher is not cleaned up and has no downloader here, so it is not in
        // DOWNLOADERS.
        ImageFileCacherImpl genericCacher = newFileCacher(new ResourceImageFileCacherImpl(), CameraBeanConst.GENERIC_RESOURCE_DIR, false);
        container.registerBean(CameraBeanConst.GENERIC_RESOURCE_IMAGE_FILE_CACHER, genericCacher);
    }

    /**
     * @param cleanUp remove files unused for a while (downloaded copies of server images); the
     *                app's own saved images are kept
     */
    private static ImageFileCacherImpl newFileCacher(ImageFileCacherImpl cacher, String dir, boolean cleanUp) {
        cacher.setCleanUpFlag(cleanUp);
        cacher.setBitmapCompressQuality(Bitmap.CompressFormat.PNG, 100);
        cacher.setFilesDirIntelligently(dir);
        return cacher;
    }

    private void register(String name, ImageMemoryCacherImpl memoryCacher, ImageFileCacherImpl fileCacher,
                          ImageDownloader.OnLoadListener listener, OnDownloadExceptionListenerImpl exceptionListener) {
        ImageDownloaderImpl downloader = new ImageDownloaderImpl();
        downloader.setImageMemoryCacher(memoryCacher);
        downloader.setImageFileCacher(fileCacher);
        downloader.setOnLoadListener(listener);
        downloader.setOnDownloadExceptionListener(exceptionListener);
        container.registerBean(name, downloader);
        // Listed as well as registered, so CameraImageCacheHelper.clearMemoryCacheAndTask can
        // reach every downloader's queue.
        DOWNLOADERS.add(downloader);
    }
}
