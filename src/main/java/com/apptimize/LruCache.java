/*
 * Bounded map that evicts the least recently accessed entry once it holds more than maxSize
 * entries.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<K, V> extends LinkedHashMap<K, V> {

    private final int maxSize;

    public LruCache(int maxSize) {
        // Passing true selects access order, so a get moves that entry to the recent end and puts
        // evict from the old end.
        super(maxSize, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
