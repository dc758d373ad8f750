package com.apptimize;

class FlushTask implements Runnable {
    final ImageCache imageCache;

    FlushTask(ImageCache imageCache) {
        this.imageCache = imageCache;
    }

    @Override
    public void run() {
        imageCache.ensureCacheDir();
    }
}
