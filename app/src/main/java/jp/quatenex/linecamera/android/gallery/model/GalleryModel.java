/*
 * Holds one shared, in-memory copy of the device's media store contents as a folder list plus a
 * set of all items, and tells Observers when either changes. Loads run in the background on the
 * gallery executor, and each result replaces the fields as a whole in the result callback. After
 * registerContentObserver, media store changes are debounced into loadAsync, which skips a full
 * reload when the row count is unchanged and instead re-reads one item queued by add. add puts the
 * new item in memory at once and marks folders dirty so that refreshFolderIfDirty can reload them
 * later. removeList drops items from memory first and then deletes their files and rows in a
 * non-cancelable progress task.
 */
package jp.quatenex.linecamera.android.gallery.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;

import java.io.File;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.helper.ProcessHelper;
import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.linecamera.android.CameraApplication;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.common.preference.GalleryPreference;
import jp.quatenex.linecamera.android.common.util.BusHolder;
import jp.quatenex.linecamera.android.common.util.MainHandler;
import jp.quatenex.linecamera.android.gallery.enums.SortType;
import jp.quatenex.linecamera.android.gallery.media.ImageFacade;
import jp.quatenex.linecamera.android.gallery.media.MediaItem;
import jp.quatenex.linecamera.android.gallery.media.MediaSet;
import jp.quatenex.linecamera.android.gallery.media.SimpleMediaSet;

public class GalleryModel extends Observable {

    /**
     * Means "count unknown"; as currentCount it never equals a real row count, so loadAsync does a
     * full load.
     */
    public static final int INVALID_COUNT = -1;
    private LogObject LOG = new LogObject("GalleryModel");
    /**
     * Debounce delays in milliseconds: 2000 ms in the background, 500 ms in the foreground.
     */
    private static final int REFRESH_DELAY = 2 * 1000;
    private static final int REFRESH_DELAY_AILLIS = 500; //0.5sec

    private static GalleryModel INSTANCE;

    private List<SimpleMediaSet> folderList = new CopyOnWriteArrayList<SimpleMediaSet>();
    private MediaSet allMediaSet = new MediaSet();
    private boolean isLoaded;

    /**
     * Set when loadAsync starts and cleared in its result callback; loadIfNeeded checks it to
     * avoid starting a second load.
     */
    boolean loading = false;


    /**
     * Volatile because addInternal writes it on the caller's thread while refreshFolderIfDirty and
     * loadFolderList read and clear it on the executor.
     */
    private volatile boolean folderDirty = false;

    /**
     * Items inserted by add, waiting to be re-read; a count-matched loadAsync takes one per run,
     * and a full load empties the queue.
     */
    private ConcurrentLinkedQueue<Pair<Uri, MediaItem>> itemsForUpdate = new ConcurrentLinkedQueue<Pair<Uri, MediaItem>>();



    public static GalleryModel getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GalleryModel();
        }
        return INSTANCE;
    }

    /**
     * The size is passed only in the foreground; in the background INVALID_COUNT is passed, so
     * every background refresh is a full load.
     */
    private final Runnable galleryRefreshTask = new Runnable() {
        @Override
        public void run() {
            int currentCount = INVALID_COUNT;
            if (ProcessHelper.isForeground()) {
                if (allMediaSet != null) {
                    currentCount = allMediaSet.size();
                }
            }
            GalleryModel.getInstance().loadAsync(currentCount);
        }
    };

    /**
     * Example: with 120 items in memory and 120 rows in the store, an empty queue means nothing is
     * done; a queued pair means only that item is re-read. With 121 rows, the folder list and
     * every item are reloaded.
     */
    public void loadAsync(final int currentCount) {
        loading = true;
        LOG.debug("GalleryModel loadAsync");
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

            private List<SimpleMediaSet> tempFolderList;
            private MediaSet tempAllMediaSet;

            @Override
            public boolean executeExceptionSafely() throws Exception {
                HandyProfiler profiler = new HandyProfiler(LOG);
                LOG.debug("GalleryModel load start");
                int actualCount = ImageFacade.getCountAllItemByQuery(context);
                //comparing saved gallery count and current row count for skip onChange message.
                    // 1. check if already loaded onChange and now processing onResume, galleryChanged message
                    // 2. if not, anyway load all gallery items.
                if (actualCount != INVALID_COUNT && actualCount == currentCount) {
                    Pair<Uri, MediaItem> poll = itemsForUpdate.poll();
                    if (poll == null) {
                        LOG.debug("GalleryModel already loaded, now skipped");
                        return false;
                    } else {
                        MediaItem item = ImageFacade.getItem(context, poll.first);
                        // Copies the fresh data into the instance already held in allMediaSet, so
                        // observers see it without any field being replaced.
                        poll.second.set(item);
                        LOG.debug("update " + poll.first);
                        profiler.tockWithInfo("GalleryModel refreshed for Location");
                        MainHandler.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyObserversEx();
                            }
                        });
                        // Returns false so that onResult does not replace the fields; the
                        // notification is posted separately above.
                        return false;
                    }
                } else {
                    //send info of loading
                    BusHolder.gBus.post(GalleryStatus.STATUS);
                    // The full load below picks up the queued items, so keeping them would only
                    // cause extra single-item re-reads later.
                    itemsForUpdate.clear();
                    tempFolderList = loadFolderList(context);
                    tempAllMediaSet = ImageFacade.loadFolderImagesWithCursor(context, ImageFacade.ENTIRE_PHOTOS_BUCKET_ID, GalleryPreference.getSortType());
                    profiler.tockWithDebug("loadAsync");
                    return true;
                }
            }

            @Override
            public void onResult(boolean result, Exception e) {
                LOG.debug("GalleryModel load finished notify: " + result);

                loading = false;
                //if result changed, notify changed
                if (result) {
                    isLoaded = true;
                    GalleryModel.this.folderList = tempFolderList;
                    GalleryModel.this.allMediaSet = tempAllMediaSet;
                    notifyObserversEx();
                }
            }
        }).executeOnExecutor(ThreadingPolicy.GALLERY_EXECUTOR);
    }

    /**
     * The dirty flag is cleared before the query, so an add made during the query sets it again
     * and a later refreshFolderIfDirty still runs.
     */
    private List<SimpleMediaSet> loadFolderList(Context context) {
        clearFolderDirty();
        return ImageFacade.loadAllPhotosByFolder(context, GalleryPreference.getSortType());
    }


    public boolean isLoaded() {
        return isLoaded;
    }


    /**
     * Linear scan of all items; returns null when no item has that id.
     */
    public MediaItem findItemById (long id) {
        for (MediaItem item : allMediaSet.getItems()) {
            if (item.mId == id) {
                return item;
            }
        }
        return null;
    }

    //refresh for sort type change.
    public void changeSortType(SortType sortType, long bucketId) {
        // Sorts in place, then makes the new first item the cover of folder entry 0, which is
        // treated as the all-photos entry. For any other bucket, each matching folder gets that
        // bucket's first item as cover. Nothing happens when no items are loaded.
        if (!allMediaSet.isEmpty()) {
            allMediaSet.sort(sortType);
            MediaItem lastItem = allMediaSet.getItem(0);
            folderList.get(0).mItem = lastItem;

            if (bucketId != ImageFacade.ENTIRE_PHOTOS_BUCKET_ID) {
                MediaItem representedItem = allMediaSet.getMediaSetByBucketId(bucketId, false).getItem(0);
                for (SimpleMediaSet entry : folderList) {
                    if (entry.getItem().mBucketId == bucketId) {
                        entry.mItem = representedItem;
                    }
                }
            }
        }
    }



    /**
     * With isImageOnly, returns a new list of the folders whose image count is above zero;
     * otherwise returns the stored list itself.
     */
    public List<SimpleMediaSet> getFolderList(boolean isImageOnly) {
        if (isImageOnly) {
            List<SimpleMediaSet> copyFolderList = new CopyOnWriteArrayList<SimpleMediaSet>();
            for (SimpleMediaSet folder : folderList) {
                if ( folder.mImageCount > 0) {
                    copyFolderList.add(folder);
                }
            }
            return copyFolderList;
        }
        return folderList;
    }



    /**
     * Returns whatever item sits at index 0 in the current sort order.
     */
    public MediaItem getLastItem () {
        return allMediaSet.getItem(0);
    }

    /**
     * Builds the bucket's subset and fills its header info for the current sort type before
     * returning it.
     */
    public MediaSet getMediaSet(long bucketId, boolean imageOnly) {
        MediaSet mediaSet = allMediaSet.getMediaSetByBucketId(bucketId, imageOnly);
        mediaSet.makeHeaderInfo(GalleryPreference.getSortType());
        return mediaSet;
    }

    /**
     * Does nothing when the item cannot be read from the URI; needToNotify only controls the
     * status post on the bus.
     */
    public void add(Uri contentUri, boolean needToNotify) {
        HandyProfiler profiler = new HandyProfiler(LOG);
        profiler.tockWithDebug("add " + contentUri);
        MediaItem mediaItem = ImageFacade.getItem(context, contentUri);
        if (mediaItem != null) {
            addInternal(contentUri, mediaItem);
            if (needToNotify) {
                BusHolder.gBus.post(GalleryStatus.STATUS);
            }
        }
    }

    public void refreshFolderIfDirty() {
        if (folderDirty) {
            new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
                List<SimpleMediaSet> folderList;

                @Override
                public boolean executeExceptionSafely() throws Exception {
                    // Checked again on the executor, because another task may have reloaded the
                    // folders and cleared the flag after this task was queued.
                    if (!folderDirty) {
                        return false;
                    }
                    LOG.debug("refreshFolderIfDirty");
                    folderList = loadFolderList(context);
                    return true;
                }

                @Override
                public void onResult(boolean result, Exception error) {
                    if (result) {
                        GalleryModel.this.folderList = folderList;
                        notifyObserversEx();
                    }
                }
            }).executeOnExecutor(ThreadingPolicy.GALLERY_EXECUTOR);
        }
    }

    /**
     * java.util.Observable ignores notifyObservers unless setChanged was called first.
     */
    private void notifyObserversEx() {
        setChanged();
        notifyObservers();
    }

    /**
     * Queues the pair so that the next count-matched loadAsync re-reads the item's metadata. The
     * posted runnable fills a new set from the current one, puts the item first, and replaces the
     * field, rather than adding to the set already handed out.
     */
    private void addInternal(Uri contentUri, final MediaItem mediaItem) {
        itemsForUpdate.add(new Pair<Uri, MediaItem>(contentUri, mediaItem));
        folderDirty = true;
        MainHandler.handler.post(new Runnable() {
            @Override
            public void run() {
                final MediaSet set = new MediaSet();
                set.set(allMediaSet);
                set.addItemToFirst(mediaItem);
                allMediaSet = set;
                notifyObserversEx();
            }
        });
    }


    /**
     * A load is started only if no load has finished and none is running, and it is always a full
     * load.
     */
    public void loadIfNeeded() {
        if (isLoaded || loading) {
            return;
        }
        loadAsync(INVALID_COUNT);
    }

    public void registerContentObserver() {
        LOG.debug("contentObserver:registerContentObserver");
        ContentResolver res = CameraApplication.getContext().getContentResolver();
        // Observes the image and the video collections, including descendant URIs, with the same
        // observer.
        res.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
        res.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
    }


    private final ContentObserver contentObserver = new ContentObserver(MainHandler.handler) {

        @Override
        public void onChange(boolean selfChange) {
            LOG.debug("contentObserver:onChange - " + selfChange);

            // Cancelling before reposting debounces bursts: five changes 100 ms apart in the
            // foreground give one refresh, 500 ms after the last change.
            MainHandler.handler.removeCallbacks(galleryRefreshTask);
            // debounce reloads; shorter delay while in foreground
            MainHandler.handler.postDelayed(galleryRefreshTask, ProcessHelper.isForeground() ? REFRESH_DELAY_AILLIS : REFRESH_DELAY);
        }
    };



    private final Context context;

    private GalleryModel() {
        context = CameraApplication.getContext();
    }


    /**
     * The single value posted on the bus to signal that the gallery is loading or has changed.
     */
    public enum GalleryStatus {STATUS};

    /**
     * Deletes each item's file and content row, then either reloads the whole folder list or
     * updates image counts inside the passed list. executeExceptionSafely always returns true, so
     * onResult replaces folderList whenever no exception occurred.
     */
    private class RemoveListTask implements HandyAsyncCommandEx {
        private List<MediaItem> deleteList;
        private List<SimpleMediaSet> tempFolderList;
        private boolean isRefreshFolderList;

        public RemoveListTask(List<MediaItem> deleteList,
                              List<SimpleMediaSet> tempFolderList,
                              boolean isRefreshFolderList) {
            super();
            this.deleteList = deleteList;
            this.tempFolderList = tempFolderList;
            this.isRefreshFolderList = isRefreshFolderList;
        }

        @Override
        public boolean executeExceptionSafely() {
            ContentResolver cr = context.getContentResolver();

            for (MediaItem item : deleteList) {
                //remove file
                File file = new File(item.mFilePath);
                file.delete();

                //remove content
                cr.delete(Uri.parse(item.mContentUri), null, null);
            }

            if (isRefreshFolderList) {
                tempFolderList = loadFolderList(context);
            } else {
                ImageFacade.loadFoldersImageCount(context, tempFolderList);
            }

            BusHolder.gBus.post(GalleryStatus.STATUS);

            return true;
        }

        @Override
        public void onResult(boolean result, Exception error) {
            if (result) {
                folderList = tempFolderList;
                notifyObserversEx();
            }
        }
    }

    /**
     * The items are removed from memory first, so views lose them at once. The current folderList
     * is passed so that its counts can be updated in place, and the task cannot be cancelled.
     */
    public void removeList(Context ctx, List<MediaItem> deleteList, boolean isRefreshFolderList) {
        for (MediaItem item : deleteList) {
            allMediaSet.removeItem(item);
        }

        SimpleProgressAsyncTask simpleProgressAsyncTask = new SimpleProgressAsyncTask(ctx, new RemoveListTask(deleteList, folderList, isRefreshFolderList));
        simpleProgressAsyncTask.setCancelable(false);
        simpleProgressAsyncTask.executeOnExecutor(ThreadingPolicy.GALLERY_EXECUTOR);
    }

    private void clearFolderDirty() {
        folderDirty = false;
    }

}
