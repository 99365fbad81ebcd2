// Stands in for Google Play Services' com.google.android.gms.common.api.ResultCallback (not served here).
package com.google.android.gms.common.api;

/** Receives the result of a PendingResult on the main thread. */
public interface ResultCallback<R> {
    void onResult(R result);
}
