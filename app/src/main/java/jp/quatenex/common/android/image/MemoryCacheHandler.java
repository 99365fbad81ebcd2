/*
 * Combines cache clearing and out-of-memory handling with a settable capacity.
 */
package jp.quatenex.common.android.image;

public interface MemoryCacheHandler extends ClearableCacher, OutOfMemoryHandler
{
    public void setHardCacheCapacity(int val);
}
