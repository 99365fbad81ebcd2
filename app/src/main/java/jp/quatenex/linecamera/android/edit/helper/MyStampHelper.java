/*
 * Stores bitmaps as "my stamp" history. It writes them, and optionally a thumbnail, into a PNG
 * file cache under MY_STAMP_DIR, records them through the history DAO and later deletes rows and
 * files. Deleted files are removed either at once or via a reserved clean-up list. Loading tries a
 * memory cache first, then the file cache, either synchronously or on a background thread. Static
 * caches, the executor and the DAO are shared and set up by initOnce, which most public entry
 * points call first. A save raises the bitmap's reference count, runs onSaving in an async task
 * and releases the count in the success or failure handler.
 */
package jp.quatenex.linecamera.android.edit.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.ImageFileCacherImpl;
import jp.quatenex.common.android.image.ImageMemoryCacherImpl;
import jp.quatenex.common.android.image.MemoryCacheHandler;
import jp.quatenex.common.android.image.PlatformUtils;
import jp.quatenex.common.android.image.ResourceImageFileCacherImpl;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.helper.DatabaseAsyncTask;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.helper.HistoryNewmarkHelper;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.common.util.MainHandler;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.resource.dao.CleanUpReservedMyStampDao;
import jp.quatenex.linecamera.android.resource.dao.HistoryDao;
import jp.quatenex.linecamera.android.resource.dao.HistoryDao.HistoryDaoItem;
import jp.quatenex.linecamera.android.resource.model.stamp.Stamp;

public class MyStampHelper {

	/**
	 * Size of the fixed pool used by getBitmapWithoutProgress, so at most three background file
	 * loads run at once.
	 */
	private static final int MAX_THREAD = 3;
	/**
	 * Target length in pixels of a thumbnail's longer side; saveToFileCache derives its scale
	 * ratio from it.
	 */
	private static final int THUMB_SIZE = 108;
    public static final String MY_STAMP_DIR = "mystamp";
    private static final String REMOVE_HISTORY_FILE_LIST = "removeHistoryFileList.txt";

	/**
	 * Suffix appended to a stamp's uri to form its thumbnail's key in both the file cache and the
	 * thumbnail memory cache.
	 */
	public static final String THUMB_URI = "_thumb";
	/**
	 * Volatile and assigned only at the end of initOnce, so it turns true only after every shared
	 * field has been set.
	 */
	private static volatile boolean inited = false;

	private static final LogObject LOG = new LogObject("njapp");

	/**
	 * Full-size images are cached here; thumbnails go to thumbImageMemoryCacher. Both are fetched
	 * from the bean container in initOnce and cast to the concrete type.
	 */
	protected static ImageMemoryCacherImpl imageMemoryCacher;
	protected static ImageMemoryCacherImpl thumbImageMemoryCacher;
	protected static ImageFileCacherImpl imageFileCacher;
	protected static CleanUpReservedMyStampDao cleanUpReservedMyStampDao;

	private static ExecutorService executor;


	/**
	 * Synchronized so concurrent first callers create only one file cacher and one thread pool;
	 * later calls return at once without touching the fields.
	 */
	public synchronized static void initOnce() {
	    if(inited == false) {
	    	BeanContainer container = BeanContainerImpl.instance();
	        imageMemoryCacher = (ImageMemoryCacherImpl)container.getBean("bigImageMemoryCacher", MemoryCacheHandler.class);
	        thumbImageMemoryCacher = (ImageMemoryCacherImpl)container.getBean("smallImageMemoryCacher", MemoryCacheHandler.class);

	        imageFileCacher = new ResourceImageFileCacherImpl();
			imageFileCacher.setFilesDirIntelligently(MY_STAMP_DIR);
			// Images are written as PNG at quality 100.
			imageFileCacher.setBitmapCompressQuality(Bitmap.CompressFormat.PNG, 100);
			imageFileCacher.setCleanUpFlag(false);

			executor = Executors.newFixedThreadPool(MAX_THREAD);

			DBContainer cameraDB = DBContainer.instance();
			cleanUpReservedMyStampDao = cameraDB.cleanUpReservedMyStampDao;

	        inited = true;
	    }
	}

	/**
	 * Carries one history record to the history DAO. historyType is fixed at construction, while
	 * the other fields stay mutable because onSaving overwrites itemName and newmarkable before
	 * the row is added.
	 */
	public static class MyStampParam {
	    public final HistoryType historyType;
	    public String itemName;
	    public SafeBitmap safeBitmap;
	    public boolean makeThumb;
	    public float scale;
	    public int newmarkable;
	    public String sectionTitle;
	    public long sectionId;
	    public String packageName;

	    private MyStampParam(Builder builder) {
	        historyType = builder.historyType;
	        itemName = builder.itemName;
	        safeBitmap = builder.safeBitmap;
	        makeThumb = builder.makeThumb;
	        scale = builder.scale;
	        newmarkable = builder.newmarkable;
	        sectionTitle = builder.sectionTitle;
	        sectionId = builder.sectionId;
	        packageName = builder.packageName;
	    }
	    public void setItemName(String itemName) {
	        this.itemName = itemName;
	    }
	    public void setNewmarkable(int newmarkable) {
	        this.newmarkable = newmarkable;
	    }
	    public void setSectionTitle(String sectionTitle) {
	        this.sectionTitle = sectionTitle;
	    }
	    public void setPackageName(String packageName) {
	        this.packageName = packageName;
	    }
	    /**
	     * Defaults are empty strings, scale 1 and zero ids, so a record built only from a type (as
	     * removeAllHistory does) targets section 0 unless setSectionId is called.
	     */
	    public static class Builder {
	        public final HistoryType historyType;
	        public String itemName = "";
	        public SafeBitmap safeBitmap = null;
	        public boolean makeThumb = false;
	        public float scale = 1.f;
	        public int newmarkable = 0;
	        public String sectionTitle = "";
	        public long sectionId = 0;
	        public String packageName = "";

	        public Builder(HistoryType historyType) {
	            this(historyType, "");
	        }
	        public Builder(HistoryType historyType, String itemName) {
	            this.historyType = historyType;
	            this.itemName = itemName;
	        }
            public Builder setSafeBitmap(SafeBitmap safeBitmap) {
	            this.safeBitmap = safeBitmap;
                return this;
	        }
            public Builder setMakeThumb(boolean makeThumb) {
	            this.makeThumb = makeThumb;
                return this;
	        }
            public Builder setScale(float scale) {
                this.scale = scale;
                return this;
            }
            public Builder setNewmarkable(int newmarkable) {
                this.newmarkable = newmarkable;
                return this;
            }
            public Builder setSectionTitle(String sectionTitle) {
                this.sectionTitle = sectionTitle;
                return this;
            }
            public Builder setSectionId(long sectionId) {
                this.sectionId = sectionId;
                return this;
            }
            public Builder setPackageName(String packageName) {
                this.packageName = packageName;
                return this;
            }
            public MyStampParam build() {
	            return new MyStampParam(this);
	        }
	    }
	}

	public static interface OnMyStampSaveCompletedListener {
	    void onSaveCompleted(boolean success);
	}

    /**
     * Saves in the background with no listener and no progress UI.
     */
    public static void save(MyStampParam param) {
        save(null, param, null, false);
    }

    public static void save(MyStampParam param, OnMyStampSaveCompletedListener listener) {
        save(null, param, listener, false);
    }

    public static void saveWithProgress(Context context, MyStampParam param, OnMyStampSaveCompletedListener listener) {
        save(context, param, listener, true);
    }

    /**
     * With a null bitmap the listener hears false synchronously and no task starts. Otherwise the
     * bitmap's reference count is raised before it crosses to another thread; the matching release
     * happens in onSaveSucceeded or onSaveFailed. The context is null on the non-progress path,
     * which only uses DatabaseAsyncTask.
     */
    private static void save(final Context context, final MyStampParam param, final OnMyStampSaveCompletedListener listener, boolean isProgressShowing) {
        if(param.safeBitmap == null) {
            if(listener != null) {
                listener.onSaveCompleted(false);
            }
        } else {
            initOnce();
            param.safeBitmap.increase();

            if (isProgressShowing) {
                saveWithProgressAsyncTask(context, param, listener);
            } else {
                saveWithDbAsyncTask(param, listener);
            }
        }
    }

    /**
     * The return value of onSaving is the task's result; both hooks pass the same bitmap, so the
     * reference taken in save is released on either outcome.
     */
    private static void saveWithDbAsyncTask(final MyStampParam param, final OnMyStampSaveCompletedListener listener) {
        DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
            @Override
            protected boolean executeDbWork() {
                return onSaving(param, listener);
            }
            @Override
            protected void onSucceeded() {
                onSaveSucceeded(param.safeBitmap, listener);
            }
            @Override
            protected void onFailed() {
                onSaveFailed(param.safeBitmap, listener);
            }
        };
        dbTask.execute();
    }

    /**
     * onResult maps the boolean onto the same two handlers as the database path; the exception
     * argument is ignored, so a thrown exception is reported only as a false result.
     */
    private static void saveWithProgressAsyncTask(final Context context, final MyStampParam param, final OnMyStampSaveCompletedListener listener) {
        SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(context, new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                return onSaving(param, listener);
            }
            @Override
            public void onResult(boolean result, Exception e) {
                if (!result) {
                    onSaveFailed(param.safeBitmap, listener);
                } else {
                    onSaveSucceeded(param.safeBitmap, listener);
                }
            }
        });
        task.executeOnMultiThreaded();
    }

    /**
     * The file is written first; if that fails no history row is added. itemName is replaced by
     * the bitmap uri, so the history row's name equals the file-cache key used later for deletion.
     * newmarkable is forced to 1 whatever the caller set.
     */
    private static boolean onSaving(final MyStampParam param, final OnMyStampSaveCompletedListener listener) {
        boolean saveToFileFlag = saveToFileCache(param.safeBitmap, param.makeThumb);
        if (!saveToFileFlag) {
            return false;
        }

        BeanContainerImpl.instance();
        DBContainer cameraDB = DBContainer.instance();
        param.setItemName(param.safeBitmap.uri);
        param.setNewmarkable(1);
        String deletedUri = cameraDB.historyDao.addHistory(param);
        if (deletedUri != null && StringUtils.isNotBlank(deletedUri)) {
            // the history dropped an old entry; remove its image files
            imageFileCacher.remove(deletedUri);
            imageFileCacher.remove(deletedUri + THUMB_URI);
        }

        return true;
    }

    /**
     * Releases the reference first and then notifies, so the listener sees the bitmap after this
     * helper's hold on it is gone.
     */
    private static void onSaveSucceeded(SafeBitmap safeBitmap, OnMyStampSaveCompletedListener listener) {
        safeBitmap.release();
        if (listener != null) {
            listener.onSaveCompleted(true);
        }
        return;
    }

    private static void onSaveFailed(SafeBitmap safeBitmap, OnMyStampSaveCompletedListener listener) {
        safeBitmap.release();
        if (listener != null) {
            listener.onSaveCompleted(false);
        }
        return;
    }

	/**
	 * Returns true only if the bitmap is non-null, its file exists after the write and, when
	 * makeThumb is set, the thumbnail file exists too. It does not call initOnce, so
	 * imageFileCacher must already be set.
	 */
	public static boolean saveToFileCache(SafeBitmap safeBitmap, boolean makeThumb) {
		boolean succeeded = false;
	    Bitmap bitmapToSave = safeBitmap.getBitmap();
        if (bitmapToSave != null) {
            imageFileCacher.addBitmapToCache(safeBitmap.uri, safeBitmap.getBitmap());
            if (imageFileCacher.existsAsFile(safeBitmap.uri)) {

                // save Thumb to File
                if (makeThumb) {
                    int width = bitmapToSave.getWidth();
                    int height = bitmapToSave.getHeight();
                    // Scales by the longer side, e.g. 432x216 gives 108/432 = 0.25 and a 108x54
                    // thumbnail; a 54x27 source gives 2.0 and is enlarged.
                    float scaleRatio = THUMB_SIZE / (float) Math.max(width, height);
                    Bitmap thumbBitmap = BitmapEx.scaleGracefully(bitmapToSave, scaleRatio, false);
                    imageFileCacher.addBitmapToCache(safeBitmap.uri + THUMB_URI, thumbBitmap);
                    // Only the file copy of the thumbnail is kept, so the scaled bitmap is
                    // recycled right after being written.
                    thumbBitmap.recycle();
                    succeeded = imageFileCacher.existsAsFile(safeBitmap.uri + THUMB_URI);
                } else {
                    succeeded = true;
                }

            }
        }
        return succeeded;
    }

	/**
	 * Removes one history row in the background, keyed by stamp.id and its section. It also
	 * removes the matching newmark record. The image and thumbnail files are then deleted, or the
	 * id is queued in cleanUpReservedMyStampDao for deleteNotNecessaryFileCache. The success and
	 * failure hooks do nothing.
	 */
	public static void deleteHistory(final HistoryType type, final Stamp stamp, final boolean removeFileCacher) {
		initOnce();

		DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
			@Override
			protected boolean executeDbWork() {
				BeanContainerImpl.instance();
				DBContainer cameraDB = DBContainer.instance();

	            /* Delete from My Stamp DB */
				cameraDB.historyDao.removeHistory(new MyStampParam.Builder(type, stamp.id).setSectionId(stamp.sectionId).build());

                /* Delete from Newmark DB */
				HistoryNewmarkHelper.removeHistory(type, stamp.id);

                /* Remove the file now or reserve it for later clean-up */
				if (removeFileCacher) {
					imageFileCacher.remove(stamp.id);
					imageFileCacher.remove(stamp.id + THUMB_URI);
				} else {
					cleanUpReservedMyStampDao.insert(stamp.id);
				}
				return true;
			}

			@Override
			protected void onSucceeded() {
			}

			@Override
			protected void onFailed() {
			}
		};
		dbTask.execute();
	}

	/**
	 * Removes every row of the type in the section, and all newmark records of the type regardless
	 * of section. The removed names are then deleted from the file cache or queued for later
	 * clean-up.
	 */
	public static void deleteAllHistory(final HistoryType type, final long sectionId, final boolean removeFileCacher) {
		initOnce();
		DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
			// Holds the rows removed by removeAllHistory; it stays empty for types that are not
			// my-stamp types, so no files are touched for them.
			ArrayList<HistoryDaoItem> deleteList;
			@Override
			protected boolean executeDbWork() {
				deleteList = removeAllHistory(type, sectionId);

                /* Delete from Newmark DB */
				HistoryNewmarkHelper.removeAllHistories(type);

				if (removeFileCacher) {
					for (HistoryDaoItem item : deleteList) {
						imageFileCacher.remove(item.getName());
					}
				} else {
					ArrayList<String> list = HistoryDaoItem.getNameList(deleteList);
					cleanUpReservedMyStampDao.insert(list);
				}

				return true;
			}
			@Override
			protected void onSucceeded() {
			}
		};
		dbTask.execute();
	}

    /**
     * Targets section 0, the Builder's default.
     */
    private static ArrayList<HistoryDaoItem> removeAllHistory(HistoryType type) {
        return removeAllHistory(type, 0L);
    }

    /**
     * Rows are read before they are removed so their names are still known for file deletion. They
     * are read only for my-stamp types, but the remove runs for every type.
     */
    private static ArrayList<HistoryDaoItem> removeAllHistory(HistoryType type, long sectionId) {
        ArrayList<HistoryDaoItem> deleteList = new ArrayList<HistoryDaoItem>();

        BeanContainerImpl.instance();
        DBContainer cameraDB = DBContainer.instance();
        if (type.isMyStamp()) {
            deleteList.addAll(cameraDB.historyDao.getList(type, sectionId));
        }
        cameraDB.historyDao.removeAllHistory(new MyStampParam.Builder(type).setSectionId(sectionId).build());

        return deleteList;
    }


	/**
	 * Runs synchronously on the caller's thread. It deletes files named in
	 * removeHistoryFileList.txt in both the external and internal cache dirs. It then deletes
	 * reserved ids and every history row of the legacy types, together with their files.
	 */
	public static void deleteNotNecessaryFileCache() {
		initOnce();

		{
			File file = new File(PlatformUtils.getExternalCacheDir(), REMOVE_HISTORY_FILE_LIST);
			deleteFileCache(file);
		}

		{
			File file = new File(PlatformUtils.getInternalCacheDir(), REMOVE_HISTORY_FILE_LIST);
			deleteFileCache(file);
		}

		List<String> reservedDeleteList = cleanUpReservedMyStampDao.getList();
		// The reserved list is read before the table is cleared, so the ids are held in memory for
		// the removals below.
		cleanUpReservedMyStampDao.delete();
		ArrayList<HistoryDaoItem> reservedList = new ArrayList<HistoryDaoItem>();
		for (String str : reservedDeleteList) {
			reservedList.add(new HistoryDaoItem(str));
		}

        // remove old font type.
        removeAllHistory(HistoryType.FONT_OLD);

        ArrayList<HistoryDaoItem> deleteList = new ArrayList<HistoryDao.HistoryDaoItem>();
        deleteList.addAll(reservedList);
        // Reserved ids get their thumbnail key added as well; the old photo, date and manual
        // entries below are removed only under their own names.
        for(HistoryDaoItem item : reservedList ) {
            deleteList.add(new HistoryDaoItem(item.getName() + MyStampHelper.THUMB_URI));
        }

    	deleteList.addAll(removeAllHistory(HistoryType.MYSTAMP_PHOTO_OLD));

    	deleteList.addAll(removeAllHistory(HistoryType.MYSTAMP_DATE));

    	deleteList.addAll(removeAllHistory(HistoryType.MYSTAMP_MANUAL));

        // Text stamp entries also have their thumbnail key added before the removal loop.
        ArrayList<HistoryDaoItem> textHistoryList = removeAllHistory(HistoryType.MYSTAMP_TEXT);
        deleteList.addAll(textHistoryList);
        for(HistoryDaoItem item : textHistoryList ) {
            deleteList.add(new HistoryDaoItem(item.getName() + MyStampHelper.THUMB_URI));
        }

        // The combined list may name keys with no file, e.g. a thumbnail never written when
        // makeThumb was false.
        for(HistoryDaoItem item : deleteList) {
            imageFileCacher.remove(item.getName());
        }
	}
	/**
	 * Reads the whole list file in 255-byte chunks, deletes it, then removes the image and
	 * thumbnail for each non-blank line. A read error is only logged: the file is still deleted
	 * and whatever was read is processed. A missing file does nothing.
	 */
	private static void deleteFileCache(File file) {
		  if(file.exists()){
			  FileInputStream fis = null;
			  StringBuffer fileBuffer = new StringBuffer();
			  try {
			    fis = new FileInputStream(file);
			    byte[] buf = new byte[255];
			    int len = 0;
			    while((len = fis.read(buf)) != -1){
			    	fileBuffer.append(new String(buf, 0, len));
			    }

			  } catch (Exception e) {
				  LOG.warn(e);
			  } finally {
				  if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						LOG.warn(e);
					}
				  }
			  }

		      file.delete();

		      // Lines split on newline, e.g. "a\n\nb" gives "a", "" and "b"; the blank entry is
		      // skipped below.
		      String[] lineBuffer = fileBuffer.toString().split("\n");
		      for (String str : lineBuffer) {
		        if (StringUtils.isBlank(str) == false) {
					imageFileCacher.remove(str);
					imageFileCacher.remove(str + MyStampHelper.THUMB_URI);
		        }
		      }
		  }
	}

	/**
	 * When return value is null it means the bitmap in the uri is not cached.
	 * @param uri is originalUri.
	 */
	public static SafeBitmap getMyStampBitmap(String uri, boolean isThumbImg) {
		// Looks in the memory cache for the chosen size first. On a miss it loads from the file
		// cache and stores whatever comes back into the memory cache under the same key, suffixed
		// for thumbnails.
		initOnce();

		SafeBitmap safeBitmap = null;
		if (StringUtils.isBlank(uri)) {
			return null;
		}

		ImageMemoryCacherImpl memoryCacher;
		if (isThumbImg) {
			uri = uri + THUMB_URI;
			memoryCacher = thumbImageMemoryCacher;
		} else {
			memoryCacher = imageMemoryCacher;
		}

		safeBitmap = memoryCacher.getSafeBitmapFromCache(uri);
		if (safeBitmap == null) {
			safeBitmap = imageFileCacher.getSafeBitmapFromCache(uri);
			memoryCacher.addSafeBitmapToCache(uri, safeBitmap);
		}

		return safeBitmap;
	}

	/**
	 * A blank uri or a memory-cache hit calls the listener synchronously on the caller's thread;
	 * only a miss goes to a background load. The listener must be non-null.
	 */
	public static void getBitmapAsync(final Context context, String uri, final boolean isThumbImg, final OnMyStampBitmapLoadListener listener) {
		initOnce();
		if (StringUtils.isBlank(uri)) {
			listener.onBitmapLoaded(null);
			return;
		}

		ImageMemoryCacherImpl memoryCacher = null;
		if (isThumbImg) {
			uri = uri + THUMB_URI;
			memoryCacher = thumbImageMemoryCacher;
		} else {
			memoryCacher = imageMemoryCacher;
		}

		SafeBitmap safeBitmap = null;
		safeBitmap = memoryCacher.getSafeBitmapFromCache(uri);
		if (safeBitmap != null) {
			listener.onBitmapLoaded(safeBitmap);
			return;
		} else {
			getBitmapAsyncFromFileCacher(context, memoryCacher, uri, listener);
		}

		return;

	}

	public static interface OnMyStampBitmapLoadListener {
		void onBitmapLoaded(SafeBitmap safeBitmap);
		boolean isShowingProgress();
	}

	/**
	 * The listener's isShowingProgress chooses between a progress-dialog task and the shared
	 * thread pool. Unlike the other public methods this one does not call initOnce.
	 */
	public static void getBitmapAsyncFromFileCacher(Context context, ImageMemoryCacherImpl memoryCacher, String uri, OnMyStampBitmapLoadListener listener) {
		if (listener.isShowingProgress()) {
			getBitmapWithProgress(context, memoryCacher, uri, listener);
		} else {
			getBitmapWithoutProgress(context, memoryCacher, uri, listener);
		}
	}

	/**
	 * The dialog cannot be cancelled. If the file load throws, safeBitmap stays null and the
	 * listener receives null.
	 */
	private static void getBitmapWithProgress(Context context, final ImageMemoryCacherImpl memoryCacher, final String uri, final OnMyStampBitmapLoadListener listener) {

		HandyAsyncCommandEx command = new HandyAsyncCommandEx() {
			SafeBitmap safeBitmap;
			@Override
			public boolean executeExceptionSafely() throws Exception {
				safeBitmap = imageFileCacher.getSafeBitmapFromCache(uri);
				memoryCacher.addSafeBitmapToCache(uri, safeBitmap);
				return true;
			}

			@Override
			public void onResult(boolean result, Exception exception) {
				listener.onBitmapLoaded(safeBitmap);
			}
		};

		SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(context, command);
		task.setCancelable(false);
		task.executeOnMultiThreaded();
	}

	/**
	 * Runs on the shared executor, so initOnce must have run. The result is posted to
	 * MainHandler.handler, so the listener is called on that handler's thread rather than the pool
	 * thread.
	 */
	private static void getBitmapWithoutProgress(Context context, final ImageMemoryCacherImpl memoryCacher, final String uri, final OnMyStampBitmapLoadListener listener) {
		final Handler handler = MainHandler.handler;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				final SafeBitmap safeBitmap = imageFileCacher.getSafeBitmapFromCache(uri);
				memoryCacher.addSafeBitmapToCache(uri, safeBitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onBitmapLoaded(safeBitmap);
					}
				});
			}
		};
		executor.execute(runnable);
	}


	/**
	 * Keyed by the bitmap's own uri in the full-size cache only, never the thumbnail cache.
	 */
	public static void addSafeBitmapToMemoryCache(SafeBitmap safeBitmap) {
		initOnce();
		imageMemoryCacher.addSafeBitmapToCache(safeBitmap.uri, safeBitmap);
		return;
	}

	public static void removeEldestIfCapacityOver() {
		initOnce();
        imageMemoryCacher.removeEldestIfCapacityOver();
        return;
	}

	/**
	 * Appends the thumbnail suffix when asked, so the path matches the key saveToFileCache used
	 * for the thumbnail file.
	 */
	public static String getImageFilePath(String uri, boolean isThumbImg) {
		initOnce();
		if (isThumbImg) {
			uri = uri + THUMB_URI;
		}
		return imageFileCacher.getFilePathFromUrl(uri);
	}

}
