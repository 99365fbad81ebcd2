package jp.quatenex.common.android.image;

/** Told when the memory cache holds more entries than its capacity and can release none. */
public interface OnMemoryCapacityOverListener {
    void onMemoryCapacityOver();
}
