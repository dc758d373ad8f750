/*
 * Writes a bitmap to a URI at a given quality by passing the call unchanged to the BitmapCache
 * given at construction.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

public class BitmapUriWriter {
    final BitmapCache bitmapCache;

    BitmapUriWriter(BitmapCache bitmapCache) {
        this.bitmapCache = bitmapCache;
    }

    public void saveBitmap(URI uri, Bitmap bitmap, int quality) {
        bitmapCache.writeBitmap(uri, bitmap, quality);
    }
}
