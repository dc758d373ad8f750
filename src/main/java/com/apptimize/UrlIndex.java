/*
 * A synchronized map from address to last-use time in milliseconds. Finishing and using both stamp
 * the current time, and contains only asks whether an address was ever recorded.
 */
package com.apptimize;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * The image addresses that ImageCache has finished loading into its disk cache, with when each was last used.
 */
public class UrlIndex {
    private final Map<URI, Long> lastUsed = new HashMap<URI, Long>();

    public synchronized void finish(URI uri) {
        lastUsed.put(uri, System.currentTimeMillis());
    }

    public synchronized boolean contains(URI uri) {
        return lastUsed.containsKey(uri);
    }

    public synchronized void markUsed(URI uri) {
        lastUsed.put(uri, System.currentTimeMillis());
    }
}
