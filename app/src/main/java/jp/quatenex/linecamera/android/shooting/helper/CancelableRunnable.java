package jp.quatenex.linecamera.android.shooting.helper;

import android.util.Log;

import java.util.concurrent.Future;

import jp.quatenex.common.android.image.CancelledAware;
import jp.quatenex.common.android.utils.exception.CancelledException;

/**
 * A task that can be cancelled from another thread. The work calls checkCancelled at its safe
 * points, which throws CancelledException once cancel was called; the future it was submitted
 * with is cancelled too. run() runs runSafely and logs what it throws; a subclass may instead
 * override run() itself.
 */
public abstract class CancelableRunnable implements Runnable, CancelledAware {

    /** A task that does nothing; cancelling it has no effect. */
    public static final CancelableRunnable NULL = new CancelableRunnable() {
    };

    private volatile boolean cancelled;
    private volatile Future<?> future;

    @Override
    public void run() {
        try {
            runSafely();
        } catch (CancelledException e) {
            // cancelled: nothing more to do
        } catch (Exception e) {
            Log.w("CancelableRunnable", e);
        }
    }

    protected void runSafely() throws Exception {
    }

    public void setFuture(Future<?> future) {
        this.future = future;
        if (cancelled && future != null) {
            future.cancel(true);
        }
    }

    public void cancel() {
        cancelled = true;
        Future<?> f = future;
        if (f != null) {
            f.cancel(true);
        }
    }

    @Override
    public boolean cancelled() {
        return cancelled;
    }

    public void checkCancelled() {
        if (cancelled) {
            throw new CancelledException();
        }
    }
}
