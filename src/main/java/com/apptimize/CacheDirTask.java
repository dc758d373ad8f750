/*
 * A runnable that asks its ImageCache to make sure its cache directory exists.
 */
package com.apptimize;

class CacheDirTask implements Runnable {
    final ImageCache imageCache;

    CacheDirTask(ImageCache imageCache) {
        this.imageCache = imageCache;
    }

    @Override
    public void run() {
        imageCache.ensureCacheDir();
    }
}
