/*
 * Routes every otto event onto the main looper. A post made on the main thread is delivered at
 * once, while a post from any other thread is queued through a Handler and delivered when the main
 * looper reaches it.
 */
package jp.quatenex.linecamera.android.common.otto;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * An otto Bus that delivers every event on the main thread, whichever thread posts it.
 */
public class MainThreadBus extends Bus {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public MainThreadBus() {
        // ThreadEnforcer.ANY lets registration and posting happen on any thread, because post
        // below picks the delivery thread itself.
        super(ThreadEnforcer.ANY);
    }

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Calls Bus's own post, since this runnable already runs on the main looper.
                    MainThreadBus.super.post(event);
                }
            });
        }
    }
}
