// Stands in for the ULSee multi-face tracker library's com.uls.multifacetrackerlib.UlsMultiTracker
// (not served here). The real tracker is a native library bound to an activation key; neither exists
// here, so the library reports itself not loaded, activation is always refused, and the tracker
// finds no face unless it is given one.
package com.uls.multifacetrackerlib;

import android.content.Context;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/** Tracks up to maxFaces faces over camera frames. */
public class UlsMultiTracker {

    public enum UlsTrackerInterfaceType {
        NV21_BYTEARRAY
    }

    public enum ImageDataType {
        NV21
    }

    private final int maxFaces;
    private final List<RectF> faces = new ArrayList<RectF>();
    private UlsTrackerMode trackMode;

    public UlsMultiTracker(Context context, int maxFaces, UlsTrackerInterfaceType type) {
        this.maxFaces = maxFaces;
    }

    /** Whether the native library is loaded; it is not shipped here, so never. */
    public static boolean loadIfNotLoadingExecuted() {
        return false;
    }

    /** The licence check of the library: there is no key server here, so every key is refused. */
    public boolean activate(String key) {
        return false;
    }

    public void initialise() {
        faces.clear();
    }

    public void setTrackMode(UlsTrackerMode mode) {
        trackMode = mode;
    }

    /** Searches the image for new faces; without a detection engine it finds none. */
    public int findFacesAndAdd(byte[] data, int width, int height, int rotation, ImageDataType type) {
        return 0;
    }

    /** Starts tracking the given face boxes, as long as there are free slots. */
    public synchronized void addFaces(RectF[] rects, int[] rotations) {
        for (RectF rect : rects) {
            if (faces.size() < maxFaces) {
                faces.add(new RectF(rect));
            }
        }
    }

    /** Returns the number of faces being tracked. */
    public synchronized int update(byte[] data, int width, int height, ImageDataType type) {
        return faces.size();
    }

    /** Landmark points of a slot; the stand-in computes no landmarks, so null. */
    public float[] getShape(int index) {
        return null;
    }

    public float[] getShape3D(int index) {
        return null;
    }

    public float[] getConfidence(int index) {
        return null;
    }

    /** Null when the slot has no pose. */
    public float[] getTranslationInImage(int index) {
        return null;
    }

    public float[] getRotationAngles(int index) {
        return null;
    }

    public float getScaleInImage(int index) {
        return 0;
    }

    public float getPoseQuality(int index) {
        return 0;
    }

    public float[] getGaze(int index) {
        return null;
    }

    public float[] getPupils(int index) {
        return null;
    }
}
