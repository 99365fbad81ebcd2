/*
 * Saves a rendered text stamp bitmap together with its TextHistory record on a background task,
 * and deletes one history entry or all of them. save holds the bitmap with increase() before the
 * task starts and releases it in onResult, then reports the outcome to an optional listener. The
 * delete paths either remove cached images at once or record the names in
 * cleanUpReservedMyStampDao for later cleanup. Every public entry point calls initOnce() before
 * using the inherited cacher and DAO.
 */
package jp.quatenex.linecamera.android.edit.helper;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.helper.DatabaseAsyncTask;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.resource.model.font.TextHistory;

public class MyTextStampHelper extends MyStampHelper {

	/**
	 * A null bitmap reports failure through the listener synchronously and starts no task.
	 */
	public static void save(final Context context, final SafeBitmap safeBitmap, final TextHistory history, final boolean makeThumb, final OnMyStampSaveCompletedListener listener) {
		if (safeBitmap == null) {
			notifySaveStatus(listener, false);
			return;
		}
		
		initOnce();
		// Pairs with the release() in onResult, so the bitmap stays held while the background
		// thread writes it to the file cache.
		safeBitmap.increase();
		SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(context, new HandyAsyncCommandEx() {

			@Override
			public boolean executeExceptionSafely() throws Exception {
				// If the cache write fails, the method returns before the history row is added, so
				// the database never points at an image that was not written.
				if (!saveToFileCache(safeBitmap, makeThumb)) {
					return false;
				}
				
				BeanContainerImpl.instance();
				DBContainer cameraDB = DBContainer.instance();
				// When adding this entry pushes the history past its limit, the DAO returns the
				// name of the evicted entry. Both its main image and its thumbnail (name plus
				// THUMB_URI) are then removed from the cache.
				String deletedUri = cameraDB.textHistoryDao.addAndDeleteIfMaxExceeded(history);
				if (deletedUri != null && StringUtils.isNotBlank(deletedUri)) {
					imageFileCacher.remove(deletedUri);
					imageFileCacher.remove(deletedUri + THUMB_URI);
				}
				
				return true;
			}
			
			@Override
			public void onResult(boolean success, Exception exception) {
				// Runs after the background work, on success or failure, so the bitmap reference
				// is released before the listener is told.
				safeBitmap.release();
				notifySaveStatus(listener, success);
			}
		});
		task.executeOnMultiThreaded();
	}

	private static void notifySaveStatus(final OnMyStampSaveCompletedListener listener, boolean success) {
		if (listener != null) {
			listener.onSaveCompleted(success);
		}
	}

	/**
	 * When removeFileCacher is false, only the database row is deleted. The name is recorded in
	 * cleanUpReservedMyStampDao so the cached files can be cleaned up later.
	 */
	public static void deleteHistory(final String uniqueName, final boolean removeFileCacher) {
		initOnce();
		DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
			@Override protected boolean executeDbWork() {
				
				BeanContainerImpl.instance();
				DBContainer cameraDB = DBContainer.instance();
				cameraDB.textHistoryDao.delete(uniqueName);
				
				if (removeFileCacher) {
					imageFileCacher.remove(uniqueName);
					imageFileCacher.remove(uniqueName + THUMB_URI);
				}
				else {
					cleanUpReservedMyStampDao.insert(uniqueName);
				}
				
				return true;
			}
			@Override protected void onSucceeded() {}
			@Override protected void onFailed() {}
		};
		dbTask.execute();
	}

	/**
	 * deleteList is filled on the worker thread and kept on the task instance. Depending on the
	 * flag, the names are either removed from the cache or reserved for cleanup.
	 */
	public static void deleteAllHistory(final boolean removeFileCacher) {
		initOnce();
		DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
			ArrayList<String> deleteList;
			@Override protected boolean executeDbWork() {
				deleteList = removeAllHistory();
				
				if (removeFileCacher) {
					for (String name : deleteList) {
						imageFileCacher.remove(name);
					}
				}
				else {
					cleanUpReservedMyStampDao.insert(deleteList);
				}
				
				return true;
			}
			@Override protected void onSucceeded() {}
		};
		dbTask.execute();
	}
	
	/**
	 * The list is read before the table is cleared, because the names of the deleted rows come
	 * from that earlier read.
	 */
	private static ArrayList<String> removeAllHistory() {
		BeanContainerImpl.instance();
		DBContainer cameraDB = DBContainer.instance();
		List<TextHistory> historyList = cameraDB.textHistoryDao.getList();
		cameraDB.textHistoryDao.delete();
		
		ArrayList<String> deleteStringList = new ArrayList<String>();
		for (TextHistory history : historyList) {
			deleteStringList.add(history.name);
		}
		return deleteStringList;
	}
}
