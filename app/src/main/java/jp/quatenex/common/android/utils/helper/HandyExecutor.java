/*
 * Runs a Runnable on the shared ThreadingPolicy.SIMPLE_IO_EXECUTOR, wrapped so that any Throwable
 * it throws is caught instead of escaping to the worker thread.
 */
package jp.quatenex.common.android.utils.helper;

import java.util.concurrent.Executor;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;

public class HandyExecutor {
	
	private static Executor executor = ThreadingPolicy.SIMPLE_IO_EXECUTOR;
	
	public static final LogObject LOG = new LogObject(HandyExecutor.class.getSimpleName());

	public static void execute(final Runnable cmd) {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				HandyProfiler profiler = new HandyProfiler(LOG);
				try {
					if (AppConfig.isDebug()) {
						LOG.debug("BEGIN HandyExecutor.run " + cmd);
					}
					cmd.run();
				} catch (Throwable e) {
					// Failures are logged only when AppConfig.isDebug() is true; otherwise they
					// are dropped silently, as is the timing log.
					if (AppConfig.isDebug()) {
						LOG.warn("HandyExecutor.run", e);
					}
				} finally {
					if (AppConfig.isDebug()) {
						profiler.tockWithDebug("END HandyExecutor.run " + cmd);
					}
				}
			}
			
		});
	}
}
