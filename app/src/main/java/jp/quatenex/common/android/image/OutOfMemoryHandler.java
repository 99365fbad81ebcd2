/*
 * Declares a single call that is handed an OutOfMemoryError to deal with.
 */
package jp.quatenex.common.android.image;

public interface OutOfMemoryHandler {
    void handleOutOfMemory(OutOfMemoryError ex);
}
