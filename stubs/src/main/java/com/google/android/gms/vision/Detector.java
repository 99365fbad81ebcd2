// Stands in for Google Play Services Vision's com.google.android.gms.vision.Detector (not served here).
package com.google.android.gms.vision;

import android.util.SparseArray;

/** Finds items of type T in a frame, keyed by item id. */
public abstract class Detector<T> {
    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        return true;
    }

    public void release() {
    }
}
