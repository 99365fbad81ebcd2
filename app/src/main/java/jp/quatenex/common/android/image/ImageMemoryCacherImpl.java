/*
 * Keeps SafeBitmap objects in memory, keyed by URL string, in an access-ordered LinkedHashMap
 * capped at hardCacheCapacity entries. Adding to a full cache first evicts the least recently used
 * entry that agrees to be released, and a lookup hit moves its entry to the most recent end.
 * Entries that refuse release stay, so the map can exceed its cap. handleOutOfMemory empties what
 * it can and lowers the cap by one, resetting the cap and escalating once it would drop below the
 * minimum. The map-changing methods lock on the map itself, and removeEldesetEntry expects its
 * caller to hold that lock.
 */
package jp.quatenex.common.android.image;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;

/**
 * cache 를 변경하는 method 들은 hardBitmapCache 로 동기화하여 진행.
 */
public class ImageMemoryCacherImpl implements MemoryCacheHandler
{
    /**
     * Only the starting table size passed to the LinkedHashMap; it does not limit how many entries
     * the cache holds.
     */
    public static final int INITIAL_HARD_CACHE_CAPACITY = 4;
    /**
     * Used by the no-argument constructor, which gives a minimum of (int)(10 * 0.6) = 6.
     */
    public static final int DEFAULT_HARD_CACHE_CAPACITY = 10;
    static final int MIN_CACHE_LIMIT = 1;
    /**
     * The one-argument constructor truncates capacity times this ratio to get the minimum, so a
     * capacity of 1 yields a minimum of 0.
     */
    static final float MINIMUM_MEMORY_RATIO = 0.6f;
    
    /**
     * Queried by removeEldesetEntry for an optional OnMemoryCapacityOverListener whenever the
     * cache is still over capacity after an eviction attempt.
     */
    static BeanContainer container = BeanContainerImpl.instance();
    
    /**
     * access order 로 정렬되는 hard cache (가장 오래 사용되지 않은 항목이 먼저)
     */
    private LinkedHashMap<String, SafeBitmap> hardBitmapCache;
    
    /**
     * Receives the error once handleOutOfMemory would shrink below the minimum; when null, a new
     * OutOfMemoryError is thrown instead.
     */
    OnOutOfMemoryListener outOfMemoryListener;
    
    private int minimumHardCacheCapacity = MIN_CACHE_LIMIT;
    private int initialHardCacheCapacity;
    private int hardCacheCapacity;
    
    public ImageMemoryCacherImpl()
    {
        this(DEFAULT_HARD_CACHE_CAPACITY);
    }
    
    public ImageMemoryCacherImpl(int hardCacheCapacity)
    {
        this(hardCacheCapacity, (int) (hardCacheCapacity * MINIMUM_MEMORY_RATIO));
    }
    
    /**
     * Stores the minimum as given, without the lower bound of 1 that setMinimumHardCacheCapacity
     * applies. The map is created last, so no other method may run before init() finishes.
     */
    public ImageMemoryCacherImpl(int hardCacheCapacity, int minimumHardCacheCapacity)
    {
        outOfMemoryListener = null;
        
        this.initialHardCacheCapacity = hardCacheCapacity;
        this.hardCacheCapacity = hardCacheCapacity;
        this.minimumHardCacheCapacity = minimumHardCacheCapacity;
        
        if (ImageLogger.canInfo())
        {
            ImageLogger.info(String.format(
                    "ImageMemoryCacherImpl (capacity : %d, min : %d)",
                    hardCacheCapacity, minimumHardCacheCapacity));
        }
        
        init();
    }
    
    public void setOnOutOfMemoryListener(OnOutOfMemoryListener listener)
    {
        outOfMemoryListener = listener;
    }
    
    @Override
    public void setHardCacheCapacity(int aHardCacheCapacity)
    {
        if (ImageLogger.canInfo())
        {
            ImageLogger.info(String.format(
                    "setHardCacheCapacity (new : %d, old : %d)",
                    aHardCacheCapacity, hardCacheCapacity));
        }
        this.hardCacheCapacity = aHardCacheCapacity;
        // Lowering the capacity takes effect at once, because adjustCacheSize trims releasable
        // entries down to the new value; raising it removes nothing.
        adjustCacheSize();
    }
    
    public void setMinimumHardCacheCapacity(int aMinimumHardCacheCapacity)
    {
        // Zero, negatives and 1 all become 1.
        if (aMinimumHardCacheCapacity <= MIN_CACHE_LIMIT)
            this.minimumHardCacheCapacity = MIN_CACHE_LIMIT;
        else
            this.minimumHardCacheCapacity = aMinimumHardCacheCapacity;
    }
    
    void adjustCacheSize()
    {
        synchronized (hardBitmapCache)
        {
            if (hardBitmapCache.size() <= hardCacheCapacity)
                return;
            
            if (ImageLogger.canInfo())
            {
                ImageLogger.info("adjust cache size");
            }
            
            // release 가능한 항목만 hardCacheCapacity 까지 제거한다.
            int countCacheSize = hardBitmapCache.size();
            ArrayList<String> deletedList = new ArrayList<String>();
            for (Iterator<Map.Entry<String, SafeBitmap>> iterator = hardBitmapCache
                    .entrySet().iterator(); iterator.hasNext();)
            {
                Map.Entry<String, SafeBitmap> entry = iterator.next();
                // The count test comes first, so releaseIfReleasable is not called once enough
                // entries are freed. Example: 12 entries, capacity 10, first three releasable: the
                // first two are released and listed, and the third is left untouched.
                if (countCacheSize > hardCacheCapacity && entry.getValue().releaseIfReleasable() ==true)
                {
                    deletedList.add(entry.getKey());
                    countCacheSize--;
                }
            }
            // Removal waits until iteration ends, because removing through the map while its entry
            // iterator is open makes the next iterator call throw ConcurrentModificationException.
            for (Iterator<String> it = deletedList.iterator(); it.hasNext();)
                hardBitmapCache.remove(it.next());
        }
    }
    
    @Override
    public String toString()
    {
        // With info logging off only the class name is returned, skipping the lock and the walk
        // over every entry.
        if (!ImageLogger.canInfo())
            return getClass().getSimpleName();
        
        StringBuilder sb = new StringBuilder();
        synchronized (hardBitmapCache)
        {
            sb.append(String.format("hardCache Size/Capacity : %d/%d, ",
                    hardBitmapCache.size(), hardCacheCapacity));
            
            sb.append("contents = [");
            for (Map.Entry<String, SafeBitmap> entry : hardBitmapCache.entrySet())
            {
                sb.append(entry.getValue() + ", ");
            }
            sb.append("]");
        }
        return sb.toString();
    }
    
    private void init()
    {
        // The third argument true selects access order. get and put move an entry to the end, and
        // iteration starts from the least recently used entry, which eviction relies on.
        hardBitmapCache = new LinkedHashMap<String, SafeBitmap>(INITIAL_HARD_CACHE_CAPACITY, 0.75F, true);
    }
    
    boolean containedInMemory(String url)
    {
        return hardBitmapCache.containsKey(url);
    }
    
    public void addSafeBitmapToCache(String url, SafeBitmap aSafeBitmap)
    {
        // A null SafeBitmap or one without a Bitmap is ignored, so this method never adds a
        // bitmap-less entry.
        if (aSafeBitmap == null)
            return;
        
        Bitmap bitmap = aSafeBitmap.getBitmap();
        if (bitmap == null)
            return;
        
        synchronized (hardBitmapCache)
        {
            SafeBitmap safeBitmap = aSafeBitmap;
            
            SafeBitmap oldValue = hardBitmapCache.get(url);
            // Replacing a URL releases and removes the previous value, so the new one is inserted
            // fresh at the most recent end.
            if (oldValue != null) {
                ImageLogger.warn("* release existing safe bitmap : " + url);
                oldValue.release();
                
                hardBitmapCache.remove(url);
            }
            
            // Evicts before inserting. With capacity 10 and 10 entries, one releasable entry is
            // removed and the put brings the size back to 10.
            if (hardBitmapCache.size() >= hardCacheCapacity)
                removeEldesetEntry();
            
            if (ImageLogger.canDebug())
            {
                ImageLogger.debug("(+) added in memory cache : " + url);
            }
            
            // increase() runs once per add here and once per hit in getSafeBitmapFromCache.
            safeBitmap.increase();
            
            hardBitmapCache.put(url, safeBitmap);
        }
    }
    
    public void removeEldestIfCapacityOver()
    {
        synchronized (hardBitmapCache)
        {
            // Acts only when strictly over capacity, and removes at most one entry per call.
            if (hardBitmapCache.size() > hardCacheCapacity)
                removeEldesetEntry();
        }
    }
    
    public void remove(String url)
    {
        synchronized (hardBitmapCache)
        {
            // The log line prints the removed value, which is null when the URL was not cached.
            SafeBitmap bm = hardBitmapCache.remove(url);
            if (bm != null)
                bm.release();
            if (ImageLogger.canDebug())
                ImageLogger.debug("(-) released in memory cache : " + bm);
        }
    }
    
    public synchronized int size()
    {
        return hardBitmapCache.size();
    }
    
    /**
     * The caller must already hold the hardBitmapCache lock, as addSafeBitmapToCache and
     * removeEldestIfCapacityOver do. Walks from the least recently used entry and removes only the
     * first one whose releaseIfReleasable returns true; if none agrees, nothing is removed.
     */
    void removeEldesetEntry()
    {
        //
        // 딱 하나만 지운다
        //
        for (Iterator<Map.Entry<String, SafeBitmap>> iterator = hardBitmapCache
                .entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry<String, SafeBitmap> entry = iterator.next();
            
            if (entry.getValue().releaseIfReleasable() == false)
                continue;
            
            if (ImageLogger.canDebug())
                ImageLogger.debug("(-) released in memory cache : " + entry.getKey());
            
            // 바로 break 하므로 iterator 를 거치지 않고 지워도 된다
            hardBitmapCache.remove(entry.getKey());
            
            break;
        }
        
        // Reports only when the map is still strictly over capacity. Example: capacity 10, 10
        // entries, none releasable: size stays 10, nothing is reported, and the following put
        // makes 11; the next add finds 11 > 10 and notifies the listener.
        if (hardBitmapCache.size() > hardCacheCapacity)
        {
            if (ImageLogger.canWarn())
            {
                ImageLogger.warn(String.format(
                        "* memory capacity over : %d / %d",
                        hardBitmapCache.size(), hardCacheCapacity));
            }
            
            OnMemoryCapacityOverListener listener = container.getNullableBean(OnMemoryCapacityOverListener.class);
            if (listener != null)
            {
                listener.onMemoryCapacityOver();
            }
        }
    }
    
    public SafeBitmap getSafeBitmapFromCache(String url)
    {
        synchronized (hardBitmapCache)
        {
            SafeBitmap hardBm = hardBitmapCache.get(url);
            if (hardBm == null)
                return null;
            
            // Remove and re-put place a hit at the most recent end. An entry whose Bitmap is gone
            // stays removed without release, and the caller gets null.
            hardBitmapCache.remove(url);
            
            Bitmap bitmap = hardBm.getBitmap();
            if (bitmap == null) {
                hardBm = null;
            }
            else {
                hardBm.increase();
                hardBitmapCache.put(url, hardBm);
                
                if (ImageLogger.canDebug())
                {
                    ImageLogger.debug("memory cache hit : " + url);
                }
            }
            return hardBm;
        }
    }

    /**
     * Releases every releasable entry, then lowers the capacity by one. Example: initial 10,
     * minimum 6: four errors take the capacity to 9, 8, 7 and 6. The fifth would make it 5, so the
     * capacity returns to 10 and the error goes to the listener, or a new OutOfMemoryError is
     * thrown.
     */
    @Override
    public void handleOutOfMemory(OutOfMemoryError ex)
    {
        if (ImageLogger.canWarn())
            ImageLogger.warn(String.format(
                    "handleOutOfMemory (hardCacheCapaccity : %d)",
                    hardCacheCapacity));
        
        MemoryProfileHelper.infoHeapMemoryInfo("handleOutOfMemory");
        
        // 1. clean up caches
        clearCache(false);
        
        // 2. decrease counts
        hardCacheCapacity--;
        if (hardCacheCapacity < minimumHardCacheCapacity)
        {
            // The reset happens before any throw, so the cache keeps its initial capacity even
            // when the error propagates; the thrown error is a new instance, not ex.
            setHardCacheCapacity(initialHardCacheCapacity);
            
            if (outOfMemoryListener == null)
                throw new OutOfMemoryError();
            else
                outOfMemoryListener.onOutOfMemory(ex);
        }
        // Reached only when nothing was thrown. After a reset it reapplies the initial capacity;
        // otherwise it trims the map to the lowered one.
        setHardCacheCapacity(hardCacheCapacity);
    }

    @Override
    public void clearCache(boolean forceToRelease)
    {
        clearCache(forceToRelease, false);
    }

    /**
     * With forceToRelease every entry is force-released and the map emptied. Otherwise only
     * entries whose releaseIfReleasable returns true are removed, unless removeThoughNotReleased
     * is set; then the map is emptied anyway and refusing entries are dropped without release.
     */
    public void clearCache(boolean forceToRelease, boolean removeThoughNotReleased)
    {
        if (ImageLogger.canInfo())
        {
            ImageLogger.info(String.format(
                    "=== ImageMemoryCacherImpl.clearCache begin (%s, %s) ===",
                    forceToRelease, removeThoughNotReleased));
        }
        
        synchronized (hardBitmapCache)
        {
            ArrayList<String> removedList = new ArrayList<String>();
            for (Iterator<Map.Entry<String, SafeBitmap>> iterator = hardBitmapCache
                    .entrySet().iterator(); iterator.hasNext();)
            {
                Map.Entry<String, SafeBitmap> entry = iterator.next();
                if (forceToRelease)
                    entry.getValue().forceToRelease();
                else
                {
                    if (entry.getValue().releaseIfReleasable())
                        removedList.add(entry.getKey());
                }
            }
            if (forceToRelease || removeThoughNotReleased)
                hardBitmapCache.clear();
            else
            {
                for (Iterator<String> it = removedList.iterator(); it.hasNext();)
                    hardBitmapCache.remove(it.next());
            }
            
            if (ImageLogger.canInfo())
            {
                ImageLogger.info("=== ImageMemoryCacherImpl.clearCache end ===");
                // toString takes the same monitor again, which Java allows because monitors are
                // reentrant.
                ImageLogger.info("=== memory cache status after => " + toString());
                
                MemoryProfileHelper.infoHeapMemoryInfo("clearCache");
            }
        }
    }
}
