package com.linecorp.b612.android.filter.gpuimage;

/**
 * Orientation of a texture: the four right-angle turns, then the same four mirrored
 * horizontally. Pattern filters pick one by index, so the order is fixed.
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270,
    NORMAL_FLIP, ROTATION_90_FLIP, ROTATION_180_FLIP, ROTATION_270_FLIP;

    public int asInt() {
        return (ordinal() % 4) * 90;
    }

    public boolean isFlipped() {
        return ordinal() >= 4;
    }
}
