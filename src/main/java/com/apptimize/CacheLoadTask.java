/*
 * Runnable that hands its URI and batch number to ImageCache.loadImage when the executor runs it.
 */
package com.apptimize;

import java.net.URI;

class CacheLoadTask implements Runnable {
    final URI uri;
    final int batchNumber;
    final ImageCache imageCache;

    CacheLoadTask(ImageCache imageCache, URI uri, int batch) {
        this.imageCache = imageCache;
        this.uri = uri;
        this.batchNumber = batch;
    }

    @Override
    public void run() {
        imageCache.loadImage(uri, batchNumber);
    }
}
