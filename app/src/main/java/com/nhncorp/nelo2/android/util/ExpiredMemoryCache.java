/*
 * Two maps keyed alike, one for values and one for put times, make up a cache with fixed-age
 * expiry. Each get and put first calls cleanIfDue, which sweeps out all aged entries when the
 * clean interval has passed. Between sweeps, get still drops a single aged entry on reading it.
 * All public access is synchronized, so both maps change together.
 */
package com.nhncorp.nelo2.android.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A map whose entries expire a fixed time after they are put. Expired entries are dropped
 * when read, and all of them at most once per clean interval.
 */
public class ExpiredMemoryCache<K, V> {
    private final long expireMillis;
    private final long cleanIntervalMillis;
    private final Map<K, V> values = new HashMap<K, V>();
    private final Map<K, Long> putTimes = new HashMap<K, Long>();
    /**
     * Starts at construction, so the first sweep can't run before one full interval has passed.
     */
    private long lastClean = System.currentTimeMillis();

    public ExpiredMemoryCache(long expireMillis, long cleanIntervalMillis) {
        this.expireMillis = expireMillis;
        this.cleanIntervalMillis = cleanIntervalMillis;
    }

    public synchronized V get(K key) {
        long now = System.currentTimeMillis();
        cleanIfDue(now);
        Long putTime = putTimes.get(key);
        if (putTime == null) {
            return null;
        }
        // The test is strictly greater, so with expireMillis 1000 and a put at t=0, a get at 1000
        // returns the value and a get at 1001 returns null.
        if (now - putTime > expireMillis) {
            values.remove(key);
            putTimes.remove(key);
            return null;
        }
        // A stored null value also comes back as null, so a caller can't tell it from a missing or
        // expired key.
        return values.get(key);
    }

    public synchronized void put(K key, V value) {
        long now = System.currentTimeMillis();
        cleanIfDue(now);
        values.put(key, value);
        // Putting an existing key again resets its age.
        putTimes.put(key, now);
    }

    private void cleanIfDue(long now) {
        // An interval of 0 makes every get and put sweep the whole map.
        if (now - lastClean < cleanIntervalMillis) {
            return;
        }
        lastClean = now;
        Iterator<Map.Entry<K, Long>> it = putTimes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<K, Long> e = it.next();
            if (now - e.getValue() > expireMillis) {
                values.remove(e.getKey());
                // Removes through the iterator, because removing from putTimes directly during
                // iteration would throw ConcurrentModificationException.
                it.remove();
            }
        }
    }
}
