// Stands in for Google Play Services Vision's com.google.android.gms.vision.face.FaceDetector (not
// served here): there is no face-detection engine, so it finds no face unless it is given one.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Reports the faces it was given (none by default) for every frame. */
public final class FaceDetector extends Detector<Face> {
    public static final int NO_LANDMARKS = 0;
    public static final int ALL_LANDMARKS = 1;

    private static final List<Face> givenFaces = new ArrayList<Face>();

    private FaceDetector() {
    }

    /** Stand-in only: the faces that every detector reports from now on; no argument clears them. */
    public static void giveFaces(Face... faces) {
        synchronized (givenFaces) {
            givenFaces.clear();
            givenFaces.addAll(Arrays.asList(faces));
        }
    }

    @Override
    public SparseArray<Face> detect(Frame frame) {
        if (frame == null) {
            throw new IllegalArgumentException("No frame supplied.");
        }
        SparseArray<Face> faces = new SparseArray<Face>();
        synchronized (givenFaces) {
            for (Face face : givenFaces) {
                faces.put(face.getId(), face);
            }
        }
        return faces;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
