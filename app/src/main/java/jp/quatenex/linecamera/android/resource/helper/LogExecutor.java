package jp.quatenex.linecamera.android.resource.helper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * One background thread on which the app-server logs are sent, in the order they are queued.
 */
public class LogExecutor {
	public static final LogObject LOG = new LogObject("applog");

	private static final ExecutorService executorService = Executors.newSingleThreadExecutor();

	public static ExecutorService getExecutorService() {
		return executorService;
	}
}
