package jp.quatenex.linecamera.android.shooting.helper;

import java.util.concurrent.Future;

import jp.quatenex.common.android.image.CancelledAware;
import jp.quatenex.common.android.utils.exception.CancelledException;
import jp.quatenex.common.android.utils.util.SafeRunnable;

/**
 * A task that can be cancelled from another thread. The work calls checkCancelled at its safe
 * points, which throws CancelledException once cancel was called; the future it was submitted
 * with is cancelled too.
 */
public abstract class CancelableRunnable extends SafeRunnable implements CancelledAware {

    /** A task that does nothing; cancelling it has no effect. */
    public static final CancelableRunnable NULL = new CancelableRunnable() {
        @Override
        protected void runSafely() throws Exception {
        }
    };

    private volatile boolean cancelled;
    private volatile Future<?> future;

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
