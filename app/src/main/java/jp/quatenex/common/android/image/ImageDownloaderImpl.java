/*
 * Loads images from URLs into ImageViews, trying the memory cache first, then an optional file
 * cache, then a direct HTTP GET. Each request becomes a BitmapDownloaderTask that is weakly bound
 * to its view, either through a placeholder drawable or a view tag, so a later request for the
 * same view can keep the task or cancel it. Tasks wait in taskQueue, and handleQueue starts them
 * while availableThreadCount has free slots. A task takes a slot in onPreExecute and returns it in
 * onPostExecute or onCancelled, then calls handleQueue again. Tasks whose URL is already in
 * flight, per downloadingHolder, wait in duplicatedTaskSet and reuse the cached result. A Handler
 * timer restores lost slots once no download is running.
 */
package jp.quatenex.common.android.image;

import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.widget.ImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.helper.AdditionalOption;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class ImageDownloaderImpl implements ConfigurableImageDownloader,ImageDownloader {
	/**
	 * Tag id meaning "no custom binding"; setCustomBindingTagIdForImageViewAndTask compares
	 * against it to choose the binding mode.
	 */
	public static final int INVALID_BINDING_ID = -1;
    static final int DEFAULT_MAX_THREAD_COUNT = 10;
	/**
	 * Milliseconds the status timer waits after the last resetTimer before it runs.
	 */
	public static final int DEFAULT_DELAY_BEFORE_DEBUG = 1000;
	
	private ImageFileCacher imageFileCacher = null;

	/**
	 * Option used by the shorter download overloads unless a caller passes its own.
	 */
	private AdditionalOption additionalOption = AdditionalOption.EMPTY;
	private OnLoadListener onLoadListener = null;
	private BackgroundImageDownloader backgroundImageDownloader;
	
	/**
	 * Default exception listener forwarded by the shorter download overloads into each new task.
	 */
	OnDownloadExceptionListener onExceptionListener;

	/**
	 * When true, the task is stored as a WeakReference in the view tag under customBindingTagId,
	 * and the view's current drawable is left alone.
	 */
	private boolean useCustomBindingForImageViewAndTask = false;
	private int customBindingTagId = INVALID_BINDING_ID;
	
	/**
	 * Free slots: a task's onPreExecute decrements this and its post or cancel path increments it,
	 * kept within 0..maxThreadCount; e.g. max 10 with three tasks started gives 7.
	 */
	int maxThreadCount = DEFAULT_MAX_THREAD_COUNT;
	int availableThreadCount = maxThreadCount;
	
	/**
	 * Counts tasks currently inside doInBackground's download section; it changes on worker
	 * threads, hence atomic, and the timer reads it to detect slots that were never returned.
	 */
	AtomicInteger runningThreadCount = new AtomicInteger(0);	
	/**
	 * FIFO of tasks waiting for a slot; handleQueue polls from the head.
	 */
	LinkedList<BitmapDownloaderTask>taskQueue = new LinkedList<BitmapDownloaderTask>();
	/**
	 * Tasks polled while their URL was already being downloaded; handleDuplicatedTask re-examines
	 * them.
	 */
	HashSet<BitmapDownloaderTask> duplicatedTaskSet = new HashSet<BitmapDownloaderTask>();
	
	DownloadingHolder downloadingHolder = new DownloadingHolder();

	/**
	 * Posted to the handler when parked tasks are requeued, so handleQueue runs again on a later
	 * message rather than recursively.
	 */
	private final Runnable retryHandleQueue = new Runnable() {
		
		public void run() {
			if(ImageLogger.canDebug()){
				ImageLogger.debug("*** retry handleQueue");
			}
			handleQueue();
		}
	};
	
	DownloadableToFileCacheFactory downloadableToFileCacheFactory = new DownloadableToFileCacheFactoryDefaultImpl();
	private ImageMemoryCacherImpl imageMemoryCacher;
	/**
	 * Passed to BitmapFactory.decodeStream; while null, decoding uses default options.
	 */
	private BitmapFactory.Options options;
	/**
	 * Colour of the placeholder drawable set on views in the default binding mode.
	 */
	private int imageViewBackgroundColor = 0;

    public ImageDownloaderImpl() {
    	imageMemoryCacher = new ImageMemoryCacherImpl();
    }
    
	/**
	 * @param hardCacheCapacity
	 *            capacity of cache
	 */
	public ImageDownloaderImpl(int hardCacheCapacity) {
		imageMemoryCacher = new ImageMemoryCacherImpl(hardCacheCapacity);
	}
	
	public void setImageFileCacher(ImageFileCacher imageFileCacher) {
		this.imageFileCacher = imageFileCacher;
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;		
	}
	
	public void setBackgroundImageDownloader(
			BackgroundImageDownloader backgroundImageDownloader) {
		this.backgroundImageDownloader = backgroundImageDownloader;
	}
	

	public void setOnDownloadExceptionListener(OnDownloadExceptionListener onExceptionListener) {
		this.onExceptionListener = onExceptionListener;
	}

	
	public void setAdditionalOption(AdditionalOption additionalOption) {
		this.additionalOption = additionalOption;
	}

	public void download(String url, ImageView imageView) {
		download(url, imageView, onLoadListener);
	}
	
	/**
	 * Reports the result, then resumes the background downloader once no task waits in the queue;
	 * this pairs with holdBackgroundDownload, which pauses it when a foreground download starts.
	 */
	protected void executeOnLoadCompletedListener(String url, OnLoadCompletedListener onCompletedListener, ImageView iv, boolean result, SafeBitmap safeBitmap) {
		if (onCompletedListener != null) {
			onCompletedListener.onLoadCompleted(iv, result, safeBitmap);
		}

		if (taskQueue.isEmpty() && backgroundImageDownloader != null) {
			backgroundImageDownloader.resume();
		}
	}

	public void download(String url, ImageView imageView, OnLoadListener onLoadListener) {
		download(url, imageView, onLoadListener, additionalOption, onExceptionListener);
	}

	public void download(String url, ImageView imageView, OnLoadListener onLoadListener, AdditionalOption additionalOption, OnDownloadExceptionListener onExceptionListener) {	
		download(url, imageView, onLoadListener, additionalOption, onExceptionListener, null);
	}

	
	/**
	 * If the view is already bound to a task for this URL, nothing new is queued; otherwise any
	 * other bound task is cancelled and a fresh task is bound and queued.
	 */
	private void forceDownload(String url, ImageView imageView, OnLoadListener onLoadListener, AdditionalOption additionalOption, OnDownloadExceptionListener exceptionListener, ImageBuilder imageBuilder) {
		if (cancelPotentialDownload(url, imageView)) {
			if (onLoadListener != null) {
				onLoadListener.onPreReserved(imageView, url);
			}
			final BitmapDownloaderTask task = new BitmapDownloaderTask(imageView, url, onLoadListener, additionalOption, exceptionListener, imageBuilder);
			// Binding must come before queueing: handleQueue may complete the task at once from
			// the cache, and markTaskCompleted only shows the bitmap when the view's bound task is
			// this task.
			bindImageViewAndTask(imageView, task);
			
			pushTaskIntoQueue(task);
		}
	}

	/**
	 * Both modes hold the task only weakly, so the binding does not keep a finished task alive.
	 * The default mode replaces the shown image with the coloured placeholder until the result
	 * arrives.
	 */
	private void bindImageViewAndTask(ImageView imageView, final BitmapDownloaderTask task) {
		if (useCustomBindingForImageViewAndTask) {
			imageView.setTag(customBindingTagId, new WeakReference<BitmapDownloaderTask>(task));
		} else {
			imageView.setImageDrawable(new DownloadedDrawable(task, imageViewBackgroundColor));
		}
	}

	/**
	 * Passing INVALID_BINDING_ID switches back to drawable binding; tasks bound under the other
	 * mode are not found by getBitmapDownloaderTask afterwards.
	 */
	public void setCustomBindingTagIdForImageViewAndTask(int tagId) {
		customBindingTagId = tagId;
		useCustomBindingForImageViewAndTask = customBindingTagId != INVALID_BINDING_ID;
	}
	
	/**
	 * Restores every slot regardless of running tasks; e.g. with three running and a new max of 5,
	 * available becomes 5, and later returns stay clamped at 5.
	 */
	public void setMaxThreadCount(int maxCount) {
		maxThreadCount = maxCount;
		availableThreadCount = maxThreadCount;
	}
	
	/**
	 * Only availableThreadCount decides; the count derived from runningThreadCount is just logged
	 * when it goes negative.
	 */
	private boolean isThreadAvailable() {
		int actualAvailalbeThreadCount = maxThreadCount - runningThreadCount.get();
		if(actualAvailalbeThreadCount < 0 && ImageLogger.canDebug()){
			ImageLogger.debug(String.format("** actualAvailalbeThreadCount (%d),  availableThreadCount(%d) > 0 ", actualAvailalbeThreadCount, availableThreadCount));
		}
		return availableThreadCount  <= 0 ? false : true;
	}
	
	/**
	 * One more slot in use, so the free count drops, floored at 0.
	 */
	private void incrementThreadCount() {
		availableThreadCount--;
		if(availableThreadCount < 0){
			availableThreadCount = 0;
		}
	}

	/**
	 * One slot returned, capped at maxThreadCount.
	 */
	private void decrementThreadCount() {
		availableThreadCount ++;
		if(availableThreadCount > maxThreadCount){
			availableThreadCount = maxThreadCount;
		}
	}

	/**
	 * Loops while a slot is free: drops cancelled tasks and tasks already executed once (an
	 * AsyncTask can run only once), serves memory-cache hits without using a slot, parks same-URL
	 * tasks, and executes the rest. The slot is taken inside execute, because AsyncTask runs
	 * onPreExecute synchronously before returning, so the next isThreadAvailable check already
	 * sees it.
	 */
	void handleQueue() {		
		while(isThreadAvailable()) {
			BitmapDownloaderTask task = taskQueue.poll();
			if(task == null) {
				break;
			}
			// A task whose view was collected also counts as cancelled and is simply dropped here.
			if (!task.cancelled()) {
				if(task.executedOnce()){
					ImageLogger.warn("task is already executed once : " + task);
					continue;
				}
				SafeBitmap safeBitmap = imageMemoryCacher.getSafeBitmapFromCache(task.url);
				if (safeBitmap != null) {
					ImageView iv = task.getImageViewSafely();
					// Cancels any task for a different URL that now holds this view;
					// markTaskCompleted then shows the bitmap only if this task is still the bound
					// one.
					cancelPotentialDownload(task.url, iv);
					downloadingHolder.completed(task.url);
					task.markTaskCompleted(safeBitmap);
					continue;
				}

				if (downloadingHolder.isInProgress(task.url)) {
					if (ImageLogger.canDebug()) {
						ImageLogger.debug("* duplicated url : " + task.url);
					}
					// The task class does not override equals, so the set keeps each task object
					// once.
					duplicatedTaskSet.add(task);
					continue;
				}				
				executeTaskSafely(task);
			}
		}
		// Parked tasks are re-checked after every drain, even when no slot was free.
		handleDuplicatedTask();
	}

	private void executeTaskSafely(final BitmapDownloaderTask task) {
		try{
			if(ImageLogger.canDebug()){
				ImageLogger.debug("* execute " + task);
			}
			// From Honeycomb on, plain execute() runs tasks one at a time, so the thread-pool
			// executor is used to let up to maxThreadCount downloads run in parallel.
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {				
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			} else {
				task.execute();				
			}
		}catch(RejectedExecutionException e){
			ImageLogger.warn("RejectedExecutionException occurred : ", e);
			task.onPostExecutedSafely();
			taskQueue.clear();
		}catch(Exception e){
			ImageLogger.warn("can not execute task : ", e);
			task.onPostExecutedSafely();
		}
	}
	
	/**
	 * Removal happens after the iteration through completedTaskList, because removing from the
	 * HashSet while iterating it would throw ConcurrentModificationException.
	 */
	private void handleDuplicatedTask() {
		if(duplicatedTaskSet.size() == 0){
			return;
		}
		if(ImageLogger.canDebug()){
			ImageLogger.debug(String.format("handleDuplicatedTask (duplicatedTaskSet = %s, maxThreadCount = %d)", duplicatedTaskSet, maxThreadCount));
		}
		
		ArrayList<BitmapDownloaderTask> completedTaskList = new ArrayList<BitmapDownloaderTask>();
		boolean retryFlag = processDuplicatedTask(completedTaskList);
		for(BitmapDownloaderTask task : completedTaskList){
			duplicatedTaskSet.remove(task);
		}		
		
		// Removing first keeps at most one retry pending on the handler.
		if(retryFlag){
			handler.removeCallbacks(retryHandleQueue);
			handler.post(retryHandleQueue);
		}
		if(ImageLogger.canDebug()){
			ImageLogger.debug("duplicatedTaskSet.size : " + duplicatedTaskSet.size());
		}
	}
	
	/**
	 * Returns true when at least one task was put back into taskQueue and needs another
	 * handleQueue pass.
	 */
	private boolean processDuplicatedTask(
			ArrayList<BitmapDownloaderTask> completedTaskList) {
		boolean retryFlag = false;
		
		for(BitmapDownloaderTask task : duplicatedTaskSet){
			// Tasks whose view is gone or that were cancelled are discarded without loading.
			if (task.cancelled() || task.getImageViewSafely() == null) {
				completedTaskList.add(task);
				continue;
			}
			// The download of this url is no longer in progress
			if(!downloadingHolder.isInProgress(task.url)){
				completedTaskList.add(task);				
				
				// Once the first download has finished, a cache hit completes the task directly; a
				// miss (failed, released or evicted) sends it back to the queue for its own
				// download.
				SafeBitmap safeBitmap = imageMemoryCacher
						.getSafeBitmapFromCache(task.url);
				if(safeBitmap == null){
					taskQueue.add(task);
					retryFlag = true;
				}else{
					task.markTaskCompleted(safeBitmap);
				}
			}
		}
		
		return retryFlag;
	}

	/**
	 * Every push immediately tries to start work.
	 */
	private void pushTaskIntoQueue(BitmapDownloaderTask task) {
		if(ImageLogger.canDebug()){
			ImageLogger.debug("pushTaskIntoQueue : " + task);
		}
		taskQueue.add(task);
		handleQueue();
	}	

	/**
	 * Removes every queued occurrence, since remove returns true while one is found, then cancels
	 * with interruption; for a started task AsyncTask then calls onCancelled instead of
	 * onPostExecute, which returns its slot.
	 */
	private void cancelTask(BitmapDownloaderTask bitmapDownloaderTask) {
		if(ImageLogger.canDebug()){
			ImageLogger.debug("cancelTask " + bitmapDownloaderTask);
		}
		try {
			while (taskQueue.remove(bitmapDownloaderTask)) {
			};
		} catch (Exception e) {
			ImageLogger.warn(e);
		}
		bitmapDownloaderTask.cancel(true);
	}

	/**
	 * Cancels whatever task the given view is currently bound to.
	 */
	public void onMovedToScrapHeap(ImageView imageView) {
		ImageLogger.debug("onMovedToScrapHeap");
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
		if (bitmapDownloaderTask != null) {
			cancelTask(bitmapDownloaderTask);
		}
	}

	/**
	 * Returns true when the caller should start a download: there is no bound task, or the bound
	 * task is for another URL and gets cancelled. E.g. bound to "a.png": asking for "a.png"
	 * returns false, and asking for "b.png" cancels the old task and returns true. A bound task
	 * with a null URL counts as different.
	 */
	private boolean cancelPotentialDownload(String url, ImageView imageView) {
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
		if (bitmapDownloaderTask != null) {
			String bitmapUrl = bitmapDownloaderTask.url;
			if ((bitmapUrl == null) || !bitmapUrl.equals(url)) {
				cancelTask(bitmapDownloaderTask);
			} else {
				// The same URL is already being downloaded.
				ImageLogger.debug("url is already being downloaded : " + url);
				return false;
			}
		}
		return true;
	}
	
	public void cancelDownload(ImageView imageView) {
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
		if (bitmapDownloaderTask != null) {
			cancelTask(bitmapDownloaderTask);
		} 
	}

	/**
	 * @param imageView
	 * @return Retrieve the currently active download task (if any) associated
	 *         with this imageView. null if there is no such task.
	 */
	private BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
		// Also yields null when the weak reference was cleared, or in drawable mode once the
		// placeholder was replaced, e.g. by setImageBitmap after completion.
		BitmapDownloaderTask bitmapDownloaderTask = null;
		if (imageView != null) {
			if (useCustomBindingForImageViewAndTask) {
				Object tagObject = imageView.getTag(customBindingTagId);
				if (tagObject instanceof WeakReference<?>) {
					@SuppressWarnings("unchecked")
					WeakReference<BitmapDownloaderTask> reference = (WeakReference<BitmapDownloaderTask>) tagObject;
					bitmapDownloaderTask = reference.get();
				}

			} else {
				final Drawable drawable = imageView.getDrawable();
				if (drawable instanceof DownloadedDrawable) {
					final DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
					bitmapDownloaderTask = downloadedDrawable
							.getBitmapDownloaderTask();
				}
			}
		}
		return bitmapDownloaderTask;
	}

	/**
	 * A one-shot AsyncTask for one URL and one view. The view is held weakly, and losing it makes
	 * the task count as cancelled. threadCounted makes slot taking and returning happen once each,
	 * although the return path can be reached from onPostExecute, onCancelled and
	 * executeTaskSafely's error handling.
	 */
	class BitmapDownloaderTask extends AsyncTask<Void, Void, SafeBitmap>  implements CancelledAware {
		private final WeakReference<ImageView> imageViewReference;
		public final String url;
		private final OnLoadListener onLoadListener;
		private final ImageBuilder imageBuilder;
		private final AdditionalOption additionalOption;
		private final OnDownloadExceptionListener exceptionListener;
		/**
		 * Kept as a field so onCancelled can release whatever was produced.
		 */
		SafeBitmap safeBitmapForResult;
		/**
		 * True between onPreExecutedSafely and onPostExecutedSafely, i.e. while this task holds a
		 * slot.
		 */
		boolean threadCounted = false;
		/**
		 * Set when the slot is returned; handleQueue skips tasks with this flag.
		 */
		boolean executed = false;
		
		public BitmapDownloaderTask(ImageView imageView, String url, OnLoadListener onLoadListener, AdditionalOption additionalOption, OnDownloadExceptionListener exceptionListener, ImageBuilder imageBuilder) {
			this.url = url;
			this.imageViewReference = new WeakReference<ImageView>(imageView);
			this.onLoadListener = onLoadListener;
			this.imageBuilder = imageBuilder;
			this.additionalOption = additionalOption;
			this.exceptionListener = exceptionListener;
		}

		public ImageView getImageViewSafely() {
			return imageViewReference == null ? null : imageViewReference.get();
		}
		
		public boolean executedOnce(){
			return executed;
		}
		
		@Override
		public String toString() {
			return "imageView : " + imageViewReference.get() + ", cancelled : " + cancelled() + ", task : " + url;
		}
		
		/**
		 * The guard keeps a repeated call from taking a second slot; registering the URL makes
		 * later tasks for it wait in duplicatedTaskSet.
		 */
		private void onPreExecutedSafely() {
			if(!threadCounted){
				threadCounted = true;
				incrementThreadCount();
				downloadingHolder.register(url);
			}
		}
		
		/**
		 * Does nothing for a task that never took a slot, so the free count cannot grow from it.
		 * Otherwise it clears the in-flight URL and runs handleQueue, so waiting and parked tasks
		 * advance.
		 */
		public void onPostExecutedSafely() {
			if(threadCounted){
				threadCounted = false;
				executed = true;
				decrementThreadCount();
				downloadingHolder.completed(url);				
				if(ImageLogger.canDebug()){
					ImageLogger.debug(String.format("=== onPostExecutedSafely (used = %d, free  = %d, capacity = %d) ===", maxThreadCount - availableThreadCount, availableThreadCount, maxThreadCount));				
				}
				handleQueue();
			}
		}
		
		/**
		 * Runs on the main thread before doInBackground; the listener may receive null if the view
		 * was already collected.
		 */
		@Override
		protected void onPreExecute() {
			onPreExecutedSafely();
			
			if (imageViewReference != null) {
				ImageView imageView = imageViewReference.get();
				if(this.onLoadListener != null){
					onLoadListener.onPreExecute(imageView);
				}
			}
		}
		
		/**
		 * Treating a collected view as cancelled lets queued or finished work for vanished views
		 * be skipped and its bitmap released.
		 */
		public boolean cancelled() {
			if (getImageViewSafely() == null) {
				return true;
			}
			
			return super.isCancelled();
		}
		
		
		/**
		 * After downloading, it checks the memory cache again and adopts an entry another task
		 * stored meanwhile, releasing its own copy; otherwise it caches its own result. Any
		 * exception releases the result, and the listener's end hook runs on every path.
		 */
		@Override
		protected SafeBitmap doInBackground(Void... params) {			
			// Starting from an empty SafeBitmap gives the catch and finally blocks an object to
			// release even if downloadImage throws.
			safeBitmapForResult = new SafeBitmap(url);
			try {	
				if(this.onLoadListener != null){
					onLoadListener.onBeginOfTask(getImageViewSafely(), url);
				}
				runningThreadCount.incrementAndGet();
				safeBitmapForResult = downloadImage(url, additionalOption, exceptionListener);
				SafeBitmap existingSafeBitmap = imageMemoryCacher.getSafeBitmapFromCache(url);
				
				if(existingSafeBitmap != null){
					// 다운로드가 완료되기 전에 다른 쓰레드에서 이 url로 다운로드가 완료된 경우. 즉 동시에 다운로드가 발생한 경우 한쪽의 bitmap은 release 해 줌.				
					if(ImageLogger.canInfo()){
						ImageLogger.info("* duplicated bitmap loaded (it will be discarded) : " + safeBitmapForResult.toString());
					}
					safeBitmapForResult.release();
					safeBitmapForResult = existingSafeBitmap;					
				}else{
					imageMemoryCacher.addSafeBitmapToCache(url, safeBitmapForResult);
				}
			}catch(Exception e){
				ImageLogger.warn(e);
				safeBitmapForResult.release();
			}
			finally{
				// If the task was cancelled or its view collected during the download, the result
				// is released here.
				if(cancelled()){
					safeBitmapForResult.release();
				}
				runningThreadCount.decrementAndGet();
				if(this.onLoadListener != null){
					onLoadListener.onEndOfTask(getImageViewSafely(), url);
				}
			}
			
			return safeBitmapForResult;
		}
		
		/**
		 * With a file cache it reads the file cache first. On a miss it pauses background
		 * downloads, lets the factory's object fetch into the file cache, and rereads the file on
		 * success. A FileNotFoundException from that step falls back to a direct HTTP download.
		 * Without a file cache it always downloads directly; a cancelled task gets an empty
		 * SafeBitmap.
		 */
		protected SafeBitmap downloadImage(String url, AdditionalOption additionalOption,
				OnDownloadExceptionListener exceptionListener) {
			SafeBitmap safeBitmap = new SafeBitmap(url);
			if (!cancelled()) {
				// 이미 실제 다운로드가 시작 이후 추가적인 다운로드 요청이 있는 경우에 기존 다운로드 끝을 활용함.
				if (imageFileCacher != null) {
					safeBitmap = imageFileCacher.getNotNullSafeBitmapFromCache(url, this, imageBuilder);
					if (safeBitmap.getBitmap() == null) {
						holdBackgroundDownload();
						boolean downloadResult;
						try {
							downloadResult = downloadableToFileCacheFactory.getNewInstance(url, imageFileCacher, this, exceptionListener, additionalOption, imageBuilder).execute();
						} catch (FileNotFoundException e) {
							 return downloadBitmap(url, this, additionalOption, exceptionListener);
						}
						if (downloadResult) {
							 safeBitmap = imageFileCacher.getNotNullSafeBitmapFromCache(url, this, imageBuilder);
						}
					}
				} else {
					safeBitmap = downloadBitmap(url, this, additionalOption, exceptionListener);
				}
			}
            return safeBitmap;
		}
		
		/**
		 * AsyncTask calls this on the main thread instead of onPostExecute after cancel; it
		 * releases any partial result and returns the slot.
		 */
		@Override
		protected void onCancelled() {
			if (safeBitmapForResult != null) {
				if(ImageLogger.canDebug()){
					ImageLogger.debug("BitmapDownloaderTask.onCancelled " + safeBitmapForResult);
				}
				safeBitmapForResult.release();
			}
			onPostExecutedSafely();
		}

		/**
		 * A null result is replaced by an empty SafeBitmap, so the release and completion code
		 * always gets an object; the finally block returns the slot on every path, including the
		 * early return.
		 */
		@Override
		protected void onPostExecute(SafeBitmap safeBitmap) {
			try{
				if (safeBitmap == null) {
					safeBitmap = new SafeBitmap();
				}
				if (cancelled()) {
					safeBitmap.release();
					return;
				}
				markTaskCompleted(safeBitmap);
			}
			finally{
				onPostExecutedSafely();				
			}
		}

		/**
		 * Shows the bitmap only if the view is still bound to this task, so a view rebound to
		 * another URL keeps its newer request. On success the bitmap stays alive and the listener
		 * gets true. A null bitmap reports false and is released, as is any result for an unbound
		 * or collected view.
		 */
		public void markTaskCompleted(SafeBitmap safeBitmap) {
			ImageView imageView = getImageViewSafely();
			if(ImageLogger.canDebug()){
				ImageLogger.debug("markTaskCompleted : " + this);
			}
			if(imageView == null){
				safeBitmap.release();
			}else{
				BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
				if (this == bitmapDownloaderTask) {
					imageView.setImageBitmap(safeBitmap.getBitmap());
					if (safeBitmap.getBitmap() != null) {
						executeOnLoadCompletedListener(url, onLoadListener, imageView, true, safeBitmap);
						return;
					} else {
						executeOnLoadCompletedListener(url, onLoadListener, imageView, false, null);
					}
				}
				safeBitmap.release();
			}
		}
	}
	
	/**
	 * Placeholder colour drawable that carries a weak reference to the task loading into its view.
	 */
	private static class DownloadedDrawable extends ColorDrawable {
		private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

		public DownloadedDrawable(
				BitmapDownloaderTask bitmapDownloaderTask, int imageViewBackgroundColor) {
			super(imageViewBackgroundColor);
			bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(
					bitmapDownloaderTask);
		}

		public BitmapDownloaderTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}
	
	/**
	 * Plain unsynchronized set of URLs currently being downloaded. Registering twice and
	 * completing once leaves the URL absent, since it is a set.
	 */
	public static class DownloadingHolder{
		HashSet<String> urlSetInDownloading = new HashSet<String>();
		
		public void register(String url){
			urlSetInDownloading.add(url);
		}
		
		public void completed(String url){
			urlSetInDownloading.remove(url);
		}
		
		public boolean isInProgress(String url){
			return urlSetInDownloading.contains(url);
		}
		
		@Override
		public String toString() {
			return urlSetInDownloading.toString();
		}

		public void clear() {
			urlSetInDownloading.clear();
		}
	}
	
	/**
	 * Plain HTTP GET and decode. An invalid URL, a non-200 status, an exception or an
	 * OutOfMemoryError each yield an empty SafeBitmap carrying the URL, and a cancelled task's
	 * result is released before return.
	 */
	SafeBitmap downloadBitmap(String url, CancelledAware task, AdditionalOption additionalOption, OnDownloadExceptionListener onExceptionListener) {
		holdBackgroundDownload();
		if(ImageLogger.canDebug()){
			ImageLogger.debug(String.format("downloadBitmap (%s)",url));
		}
		
		// The task is needed for the cancellable stream and for the final cancelled check.
		AssertException.assertNotNull(task);
		SafeBitmap safeBitmap = new SafeBitmap(url);
		final HttpGet getRequest;
		try{
			// HttpGet throws IllegalArgumentException for a URL that is not a valid URI.
			getRequest = new HttpGet(url);
		}catch(IllegalArgumentException e){
			ImageLogger.warn("IllegalArgumentException from " + url, e);
			return safeBitmap;
		}
		if(additionalOption != null){
			// Lets the option alter the request before it is sent.
			additionalOption.onPreRequest(getRequest);
		}
		// A new client per call, closed in the finally block.
		final HttpClient client = AndroidHttpClient.newInstance();

		try {
			HttpResponse response = client.execute(getRequest);
			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				ImageLogger.warn("Error " + statusCode + " while retrieving bitmap from " + url );
				return safeBitmap;
			}

			safeBitmap = buildSafeBitmap(url, task, safeBitmap, response);
		} catch (OutOfMemoryError ex) {
			ImageLogger.warn("Got oom exception", ex);
			// Decoding ran out of memory; the memory cacher is told so, and an empty result is
			// returned.
			imageMemoryCacher.handleOutOfMemory(ex);
		} catch (Exception e) {
			// Aborting releases the connection of the failed request.
			getRequest.abort();
			ImageLogger.warn("Error while retrieving bitmap from " + url, e);
			if(onExceptionListener != null){
				onExceptionListener.onException(e);
			}
		} finally {
			if ((client instanceof AndroidHttpClient)) {
				((AndroidHttpClient) client).close();
			}
		}
		if(task.cancelled()){
			safeBitmap.release();
		}
		return safeBitmap;
	}

	/**
	 * Decodes the response body into a new SafeBitmap; decodeStream yields null for undecodable
	 * data. The stream is closed and the entity consumed on every path, and a response without an
	 * entity returns the passed-in empty SafeBitmap.
	 */
	private SafeBitmap buildSafeBitmap(String url, CancelledAware task,
			final SafeBitmap safeBitmap, HttpResponse response)
			throws IOException {
		final HttpEntity entity = response.getEntity();
		if (entity != null) {
			InputStream inputStream = null;
			try {
				inputStream = entity.getContent();
				return new SafeBitmap(BitmapFactory
						.decodeStream(new CancelableFlushedInputStream(inputStream, task), null, options), url);
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
				entity.consumeContent();
			}
		}
		return safeBitmap;
	}

	/**
	 * Pauses background downloading while foreground work runs; executeOnLoadCompletedListener
	 * resumes it when the queue is empty.
	 */
	private void holdBackgroundDownload() {
		if(backgroundImageDownloader != null){
			backgroundImageDownloader.hold();
		}	
	}

    public void setBitmapOptions(BitmapFactory.Options options) {
        this.options = options;
        
    }

	public void setDownloadableToFileCacheFactory
	(
			DownloadableToFileCacheFactory downloadableToFileCacheFactory) {
		this.downloadableToFileCacheFactory = downloadableToFileCacheFactory;		
	}

	/**
	 * Only placeholders created afterwards use the new colour.
	 */
	public void setImageViewBackgroundColor(int backgroundColor) {
		this.imageViewBackgroundColor = backgroundColor;
	}
	
	void infoStatus(){
		if(ImageLogger.canInfo()){
			ImageLogger.info(this);
		}
	}
	
	@Override
	public String toString() {
		
		return String.format("runningThreadCount : %d, availableThreadCount / maxThreadCount : %d / %d\n", runningThreadCount.get(), availableThreadCount, maxThreadCount, taskQueue.size())
				+ String.format("taskQueue : %s\nduplicatedTaskSet : %s\ndownloadingHolder : %s", taskQueue, duplicatedTaskSet, downloadingHolder);
	}

	/**
	 * Created during construction, so it posts to the looper of the thread that built the
	 * downloader; the timer and the retry runnable run there.
	 */
	private final Handler handler = new Handler();	
	/**
	 * Watchdog run delayBeforeTimer ms after the last resetTimer. If no task is downloading yet
	 * some slots are still marked used, the slots are restored, the timer is rescheduled and the
	 * queue drained; e.g. max 10, available 8, running 0 makes available 10. Otherwise it only
	 * logs cache and heap information.
	 */
	private final Runnable timer = new Runnable() {
		
		public void run() {
			infoStatus();
			if(runningThreadCount.get() == 0 && maxThreadCount != availableThreadCount){
				ImageLogger.warn(String.format("available thread depleted"));
				availableThreadCount = maxThreadCount;
				resetTimer();
				handleQueue();
			}else{
				if(ImageLogger.canInfo()){
					AssertException.assertNotNull(imageMemoryCacher);
					MemoryProfileHelper.infoHeapMemoryInfo("none");
					ImageLogger.info(imageMemoryCacher);
					ImageLogger.info(imageFileCacher);
				}
			}
		}
		
	};
	
	private int delayBeforeTimer = DEFAULT_DELAY_BEFORE_DEBUG;
	
	/**
	 * Each non-blank download call pushes the timer back, so it fires only after that many
	 * milliseconds without such a call.
	 */
	private void resetTimer(){
		handler.removeCallbacks(timer);
		handler.postDelayed(timer, delayBeforeTimer);
	}
	
	public int getMaxThreadCount() {
		return maxThreadCount;
	}
	
	public ImageFileCacher getImageFileCacher(){
		return this.imageFileCacher;
	}

	public void setImageMemoryCacher(ImageMemoryCacherImpl imageMemoryCacherImpl) {
		// Must not be null, since every lookup goes through the memory cacher.
		AssertException.assertNotNull(imageMemoryCacherImpl);
		this.imageMemoryCacher = imageMemoryCacherImpl;		
	}

	public ImageMemoryCacherImpl getImageMemoryCacher() {
		return imageMemoryCacher;
	}

	/**
	 * Drops waiting and parked tasks, forgets in-flight URLs and restores every slot; running
	 * AsyncTasks are not cancelled, and their later slot returns stay capped at maxThreadCount.
	 */
	public void clearTasks() {
		if(ImageLogger.canInfo()){
			ImageLogger.info("=== clearTasks ===");	
		}
		taskQueue.clear();
		reset();
	}

	private void reset() {
		duplicatedTaskSet.clear();
		downloadingHolder.clear();
		availableThreadCount = maxThreadCount;
	}

	public void download(String url, ImageView holder, ImageBuilder imageBuilder) {
		download(url, holder, onLoadListener, imageBuilder);		
	}

	public void download(String url, ImageView holder, OnLoadListener onLoadListener, ImageBuilder imageBuilder) {
		download(url, holder, onLoadListener, additionalOption, onExceptionListener, imageBuilder);		
	}
	
	/**
	 * Main entry. A blank URL cancels the view's task and reports failure. A memory hit is shown
	 * at once after cancelling any bound task for another URL. Anything else goes to
	 * forceDownload. In drawable mode a hit replaces the placeholder, so a still-running task for
	 * the same URL later finds its view unbound and releases its own copy.
	 */
	public void download(String url, ImageView holder, OnLoadListener onLoadListener, AdditionalOption additionalOption, OnDownloadExceptionListener onExceptionListener, ImageBuilder imageBuilder) {
		// The view must not be null, since binding and cancellation operate on it.
		AssertException.assertNotNull(holder);
		if (StringUtils.isBlank(url)) {
			cancelDownload(holder);
			executeOnLoadCompletedListener(url, onLoadListener, holder, false, null);
		} else {
			resetTimer();
			SafeBitmap safeBitmap = imageMemoryCacher.getSafeBitmapFromCache(url);
			if (safeBitmap != null) {
				cancelPotentialDownload(url, holder);
				holder.setImageBitmap(safeBitmap.getBitmap());
				executeOnLoadCompletedListener(url, onLoadListener, holder, true, safeBitmap);				
			} else {
				forceDownload(url, holder, onLoadListener, additionalOption, onExceptionListener, imageBuilder);	
			}
		}
	}
}
