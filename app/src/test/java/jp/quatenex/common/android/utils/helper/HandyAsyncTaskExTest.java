package jp.quatenex.common.android.utils.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.quatenex.common.android.utils.exception.OutOfMemoryException;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HandyAsyncTaskExTest {

    /** Runs the command on the executor and waits on the main looper for onResult. */
    static Object[] run(final Callable body) throws Exception {
        final AtomicReference<Object[]> result = new AtomicReference<Object[]>();
        final AtomicReference<Thread> worker = new AtomicReference<Thread>();
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                worker.set(Thread.currentThread());
                return body.call();
            }

            @Override
            public void onResult(boolean ok, Exception exception) {
                result.set(new Object[] { ok, exception, Looper.myLooper() == Looper.getMainLooper(), worker.get() });
            }
        }).executeOnExecutor(ThreadingPolicy.SIMPLE_IO_EXECUTOR);
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    interface Callable {
        boolean call() throws Exception;
    }

    @Test
    public void resultComesBackOnMainThreadFromWorker() throws Exception {
        Object[] r = run(new Callable() {
            @Override
            public boolean call() {
                return true;
            }
        });
        assertEquals(true, r[0]);
        assertNull(r[1]);
        assertEquals(true, r[2]);
        assertFalse(((Thread) r[3]) == Looper.getMainLooper().getThread());
    }

    @Test
    public void exceptionReachesOnResultWithFalse() throws Exception {
        final IOException failure = new IOException("disk");
        Object[] r = run(new Callable() {
            @Override
            public boolean call() throws Exception {
                throw failure;
            }
        });
        assertEquals(false, r[0]);
        assertSame(failure, r[1]);
    }

    @Test
    public void outOfMemoryErrorIsWrapped() throws Exception {
        Object[] r = run(new Callable() {
            @Override
            public boolean call() {
                throw new OutOfMemoryError("big");
            }
        });
        assertEquals(false, r[0]);
        assertTrue(r[1] instanceof OutOfMemoryException);
    }
}
