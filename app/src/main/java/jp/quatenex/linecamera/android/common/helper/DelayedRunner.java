package jp.quatenex.linecamera.android.common.helper;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread after a delay in milliseconds.
 */
public class DelayedRunner {

	private static final Handler handler = new Handler(Looper.getMainLooper());

	public static void runDelayed(Runnable runnable, int delayMs) {
		handler.postDelayed(runnable, delayMs);
	}
}
