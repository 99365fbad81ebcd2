/*
 * Subclasses supply getId, runDownload and cleanUp, and this class runs them. download() puts a
 * FutureTask into running and hands it to a two-thread pool, where runDownload does the work using
 * fetch, moveInPlace and checkCancelled. If the run throws, it goes through cleanUp and ends as
 * FAILED, or as CANCELLED when cancel had flagged the id. The id leaves running before the result
 * is posted, and each result reaches the listeners before the broadcast is sent.
 */
package jp.quatenex.linecamera.android.resource.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import jp.quatenex.android.common.exception.InvalidStatusCodeException;
import jp.quatenex.linecamera.android.resource.helper.FileHelper;

/**
 * Runs one download per id on a small pool. A download writes into a temporary place first and
 * moves its result into place only when complete, so a failed or cancelled one leaves nothing.
 * Listeners are told on the main thread; a broadcast (ACTION_DOWNLOAD_RESULT) tells the screens.
 */
abstract class AbstractDownloadService<T> implements DownloadService<T> {

	/**
	 * Receivers match on this action; EXTRA_ID carries the id as a long and EXTRA_RESULT_TYPE
	 * carries the ResultType's name() as a string.
	 */
	public static final String ACTION_DOWNLOAD_RESULT = "jp.quatenex.linecamera.android.action.DOWNLOAD_RESULT";
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_RESULT_TYPE = "resultType";

	/**
	 * Used as both the connect and the read timeout, so each phase may wait up to 15 seconds;
	 * FontDownloadServiceImpl reuses it for its detail request.
	 */
	static final int TIMEOUT_MS = 15000;

	protected final Context context;
	/**
	 * At most two downloads run at once; later ones wait in the pool's queue but already count as
	 * downloading, because they are put in running before execute.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(2);
	private final Map<Long, Future<?>> running = new ConcurrentHashMap<Long, Future<?>>();
	/**
	 * A flag stays here after its run ends and is cleared only when download() starts that id
	 * again.
	 */
	private final Map<Long, Boolean> cancelled = new ConcurrentHashMap<Long, Boolean>();
	private final List<DownloadListener> listeners = new CopyOnWriteArrayList<DownloadListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	AbstractDownloadService(Context context) {
		this.context = context;
	}

	/**
	 * This is the key for running and cancelled, so two items with the same id are treated as one
	 * download.
	 */
	abstract long getId(T item);

	/** Downloads and records the item; checkCancelled is called between steps. */
	abstract void runDownload(T item, long id) throws Exception;

	/** Removes whatever the download of id wrote. */
	abstract void cleanUp(long id);

	@Override
	public synchronized void download(final T item) {
		final long id = getId(item);
		// Because the method is synchronized, two calls for one id cannot both pass this check; a
		// call while that id is queued or running is ignored.
		if (isDownloading(id)) {
			return;
		}
		// Clears a flag left by an earlier cancelled run of this id, so the new run is not stopped
		// at its first check.
		cancelled.remove(id);
		FutureTask<Void> task = new FutureTask<Void>(new Runnable() {
			@Override
			public void run() {
				ResultType resultType;
				Exception exception = null;
				try {
					runDownload(item, id);
					resultType = ResultType.SUCCESS;
				} catch (Exception e) {
					cleanUp(id);
					// Only the flag decides the outcome, so any error after cancel() was called is
					// reported as CANCELLED.
					resultType = isCancelled(id) ? ResultType.CANCELLED : ResultType.FAILED;
					exception = e;
				} finally {
					// Removed before notifyResult posts, so a listener that reacts to the result
					// sees isDownloading false and can start the id again.
					running.remove(id);
				}
				notifyResult(id, resultType, exception);
			}
		}, null);
		// Registered before it runs, so a quick download cannot finish before it is listed.
		running.put(id, task);
		executor.execute(task);
	}

	@Override
	public boolean isDownloading(long id) {
		return running.containsKey(id);
	}

	/** The download stops at its next step (checkCancelled), cleans up and ends as CANCELLED. */
	@Override
	public void cancel(long id) {
		// An id that is not queued or running gets no flag, so cancelling a finished download does
		// nothing.
		if (running.containsKey(id)) {
			cancelled.put(id, Boolean.TRUE);
		}
	}

	boolean isCancelled(long id) {
		return cancelled.containsKey(id);
	}

	void checkCancelled(long id) throws InterruptedIOException {
		if (isCancelled(id)) {
			throw new InterruptedIOException("download cancelled: " + id);
		}
	}

	@Override
	public void registerListener(DownloadListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void unregisterListener(DownloadListener listener) {
		listeners.remove(listener);
	}

	void notifyProgress(final long id, final int progress) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (DownloadListener listener : listeners) {
					listener.onProgress(id, progress);
				}
			}
		});
	}

	void notifyResult(final long id, final ResultType resultType, final Exception exception) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (DownloadListener listener : listeners) {
					listener.onResult(id, resultType, exception);
				}
				// Sent inside the same posted task, after every listener has run; setPackage keeps
				// the broadcast within this app.
				Intent intent = new Intent(ACTION_DOWNLOAD_RESULT);
				intent.setPackage(context.getPackageName());
				intent.putExtra(EXTRA_ID, id);
				intent.putExtra(EXTRA_RESULT_TYPE, resultType.name());
				context.sendBroadcast(intent);
			}
		});
	}

	/**
	 * Saves the URL's body into dest, reporting progress up to maxProgress.
	 */
	void fetch(String url, File dest, long id, int maxProgress) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// getResponseCode sends the request; only 200 is accepted, so any other status, other
			// 2xx codes included, fails with that status attached.
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new InvalidStatusCodeException("failed to download " + url, status);
			}
			// This is -1 when the server sends no length; then no progress is reported during the
			// transfer.
			long total = connection.getContentLength();
			File dir = dest.getParentFile();
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("cannot create " + dir);
			}
			InputStream is = connection.getInputStream();
			OutputStream os = new FileOutputStream(dest);
			try {
				byte[] buf = new byte[8192];
				long done = 0;
				int n;
				while ((n = is.read(buf)) >= 0) {
					checkCancelled(id);
					os.write(buf, 0, n);
					done += n;
					if (total > 0) {
						// Long arithmetic before the cast avoids overflow. For example, 8192 of
						// 200000 bytes with maxProgress 90 gives 737280 / 200000 = 3.
						notifyProgress(id, (int) (done * maxProgress / total));
					}
				}
			} finally {
				os.close();
				is.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * renameTo's behaviour with an existing target depends on the platform, so the target is
	 * cleared through FileHelper.deleteFiles first; this works for files and folders.
	 */
	static void moveInPlace(File from, File to) throws IOException {
		FileHelper.deleteFiles(to);
		File parent = to.getParentFile();
		if (!parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("cannot create " + parent);
		}
		// renameTo reports failure only by returning false, so that becomes an IOException, which
		// sends the run through cleanUp.
		if (!from.renameTo(to)) {
			throw new IOException("cannot move " + from + " to " + to);
		}
	}
}
