/*
 * Runs a SimpleProgressAsyncTask around a command that blocks on a latch, so the dialog can be
 * looked at while the command is still running. run() waits for the command to start, records
 * whether the latest dialog is a showing SimpleProgressDialog, releases the command, then idles
 * the main looper until onResult has stored a result or 30 seconds have passed. onResult records
 * whether the dialog was still showing and which exception it was given, so each test can check
 * the order of dialog and result.
 */
package jp.quatenex.linecamera.android.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;

/**
 * The progress dialog covers the screen while the command runs and is gone when the
 * command's result reaches its caller.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleProgressAsyncTaskTest {

	private boolean run(Activity activity, final boolean succeed, final AtomicReference<Boolean> dialogShownWhileRunning,
			final AtomicReference<Boolean> dialogShownOnResult, final AtomicReference<Exception> error) throws Exception {
		// started tells the test the command is inside its body; release holds it there until the
		// dialog has been checked.
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		final AtomicReference<Boolean> result = new AtomicReference<Boolean>();
		SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(activity, new HandyAsyncCommandEx() {
			@Override
			public boolean executeExceptionSafely() throws Exception {
				started.countDown();
				// If release is never counted down, the wait ends after 5 seconds and the command
				// goes on anyway.
				release.await(5, TimeUnit.SECONDS);
				if (!succeed) {
					throw new IllegalStateException("failed");
				}
				return true;
			}

			@Override
			public void onResult(boolean r, Exception e) {
				// Records whether the dialog is still up at the moment the caller gets its result.
				dialogShownOnResult.set(ShadowDialog.getLatestDialog().isShowing());
				error.set(e);
				result.set(r);
			}
		});
		task.executeOnMultiThreaded();
		assertTrue(started.await(30, TimeUnit.SECONDS));
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialogShownWhileRunning.set(dialog instanceof SimpleProgressDialog && dialog.isShowing());
		release.countDown();
		long end = System.currentTimeMillis() + 30000;
		// Idling the main looper lets main-thread work, including the dialog's dismissal and
		// onResult, run while this thread waits.
		while (result.get() == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// If no result arrived within 30 seconds, unboxing the null here throws a
		// NullPointerException and the test fails.
		return result.get();
	}

	@Test
	public void dialogShowsWhileRunningAndResultComesAfterIt() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AtomicReference<Boolean> whileRunning = new AtomicReference<Boolean>();
		AtomicReference<Boolean> onResult = new AtomicReference<Boolean>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		assertTrue(run(activity, true, whileRunning, onResult, error));
		assertTrue(whileRunning.get());
		// The dialog must already be closed when onResult runs.
		assertFalse(onResult.get());
	}

	@Test
	public void failureReachesCallerWithItsException() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AtomicReference<Boolean> whileRunning = new AtomicReference<Boolean>();
		AtomicReference<Boolean> onResult = new AtomicReference<Boolean>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		// A thrown exception must reach onResult as a false result together with that exception,
		// message "failed" included.
		assertFalse(run(activity, false, whileRunning, onResult, error));
		assertEquals("failed", error.get().getMessage());
		assertFalse(onResult.get());
	}
}
