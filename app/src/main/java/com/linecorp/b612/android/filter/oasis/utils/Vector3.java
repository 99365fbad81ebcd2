package com.linecorp.b612.android.filter.oasis.utils;

/**
 * Three floats, e.g. one row of a transform matrix.
 */
public class Vector3 {
    public float x;
    public float y;
    public float z;

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
