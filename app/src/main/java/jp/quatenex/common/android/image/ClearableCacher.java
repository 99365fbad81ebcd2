/*
 * Declares a single call that empties a cache, with a flag chosen by the caller.
 */
package jp.quatenex.common.android.image;

public interface ClearableCacher {
    void clearCache(boolean forceToRelease);
}
