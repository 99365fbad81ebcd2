package jp.quatenex.common.android.image;

/** Told when the memory cache has shrunk to its minimum and memory still ran out. */
public interface OnOutOfMemoryListener {
    void onOutOfMemory(OutOfMemoryError ex);
}
