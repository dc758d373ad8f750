/*
 * Fetches each address in turn on the running thread, then marks it finished in the cache's
 * urlIndex.
 */
package com.apptimize;

import java.net.URI;
import java.util.Set;

/**
 * Loads each image address into ImageCache's disk cache ahead of its use.
 */
class PrefetchTask implements Runnable {
    final ImageCache imageCache;
    final Set<URI> uris;

    PrefetchTask(ImageCache imageCache, Set<URI> uris) {
        this.imageCache = imageCache;
        this.uris = uris;
    }

    @Override
    public void run() {
        for (URI uri : uris) {
            imageCache.fetchBitmap(uri);
            // finish comes after the fetch, so an address is marked only once its fetch has
            // returned.
            imageCache.urlIndex.finish(uri);
        }
    }
}
