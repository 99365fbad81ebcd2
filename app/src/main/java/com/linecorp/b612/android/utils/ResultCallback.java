/*
 * Passes a result to onResult, on the main thread by default: if setResult is called from another
 * thread, it posts the call to a main-looper Handler.
 */
package com.linecorp.b612.android.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * 콜백 객체
 *
 */
public abstract class ResultCallback<T> {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final boolean isMustUseMainThread;

    public ResultCallback() {
        this.isMustUseMainThread = true;
    }

    public ResultCallback(boolean isMustUseMainThread) {
        this.isMustUseMainThread = isMustUseMainThread;
    }

    public void setResult(final T t) {
        // When already on the main thread, or when the flag is false, onResult runs before
        // setResult returns. Posted calls run later, in queue order.
        if (isMustUseMainThread && Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onResult(t);
                }
            });
        } else {
            onResult(t);
        }
    }

    protected abstract void onResult(T t);
}
