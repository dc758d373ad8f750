/*
 * Stores bitmaps as compressed bytes keyed by URI and decodes a new Bitmap on every read, so
 * callers never share one bitmap object.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The bitmaps that ImageCache has loaded, by URI, kept encoded (PNG at full quality, JPEG below it).
 */
class BitmapCache {
    private final Map<URI, byte[]> images = Collections.synchronizedMap(new HashMap<URI, byte[]>());

    void writeBitmap(URI uri, Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A quality of 100 selects lossless PNG, which ignores the quality hint; 80 selects JPEG
        // at quality 80.
        bitmap.compress(quality < 100 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, quality, out);
        images.put(uri, out.toByteArray());
    }

    Bitmap readBitmap(URI uri) {
        byte[] bytes = images.get(uri);
        // Null when nothing was written under this URI.
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
