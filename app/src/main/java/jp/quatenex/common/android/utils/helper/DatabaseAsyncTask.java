package jp.quatenex.common.android.utils.helper;

import jp.quatenex.android.commons.lang.LogObject;

@Deprecated
public abstract class DatabaseAsyncTask extends CustomAsyncTask<Void, Void, Boolean> {
	private static final LogObject LOG = new LogObject("common");

	/**
	 * run db access on worker thread.
	 * 
	 * @return succeeded or failed.
	 */
	abstract protected boolean executeDbWork();

	/**
	 * executeDbWork succeeded. executed on UI thread.
	 */
	abstract protected void onSucceeded();

	/**
	 * executeDbWork failed. executed on UI thread.
	 */
	protected void onFailed() {
	}

	/**
	 * Any Exception from executeDbWork is logged and turned into a failure, so onFailed runs
	 * instead of the task crashing. Errors that are not Exceptions are not caught.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		boolean result;
		try {
			result = executeDbWork();
		} catch (Exception ex) {
			LOG.error("executeDbWork Error", ex);
			result = false;
		}

		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// A null result counts as failure.
		if (result != null && result) {
			onSucceeded();
		} else {
			onFailed();
		}
	}
	
	/**
	 * Work runs on the DB I/O executor rather than the default AsyncTask executor.
	 */
	public void execute() {
		executeOnExecutor(ThreadingPolicy.DB_IO_EXECUTOR);
	}

}
