// Stands in for Google Play Services Vision's com.google.android.gms.vision.face.Face (not served here).
package com.google.android.gms.vision.face;

import android.graphics.PointF;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A detected face: its box (top-left position, width, height) and its landmarks. */
public class Face {
    private final int id;
    private final PointF position;
    private final float width;
    private final float height;
    private final List<Landmark> landmarks;

    public Face(int id, PointF position, float width, float height, Landmark[] landmarks) {
        this.id = id;
        this.position = position;
        this.width = width;
        this.height = height;
        this.landmarks = Collections.unmodifiableList(Arrays.asList(landmarks));
    }

    public int getId() {
        return id;
    }

    public PointF getPosition() {
        return new PointF(position.x, position.y);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public List<Landmark> getLandmarks() {
        return landmarks;
    }
}
