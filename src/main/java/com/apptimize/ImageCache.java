/*
 * Loads bitmaps by URI on an injected executor, keeping each URI's raw bytes as one file under the
 * app's files directory. A load tries the disk cache first for URIs whose scheme matches one of
 * two fixed schemes. Otherwise it downloads with 15-second timeouts, writes the bytes to the
 * cache, and then decodes them. UrlIndex is told when each load finishes, and it short-circuits
 * downloads for URIs it already contains. Every decoded bitmap goes to the BitmapUriWriter
 * together with its batch number.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StrictMode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class ImageCache {
    private static final String TAG = ImageCache.class.getSimpleName();
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };
    private final ConnectivityChecker connectivity;
    final UrlIndex urlIndex;
    private BitmapUriWriter cacheStore;
    Context context;
    private ExecutorService executor;

    public ImageCache(BitmapUriWriter cacheStore, Context context, ExecutorService executor,
                      ConnectivityChecker connectivity, UrlIndex urlIndex) {
        this.cacheStore = cacheStore;
        this.context = context;
        this.executor = executor;
        this.connectivity = connectivity;
        this.urlIndex = urlIndex;
        // CacheDirTask is queued on the same executor ahead of any loads submitted later.
        executor.submit(new CacheDirTask(this));
    }

    // Strings are stored XOR-masked and unmasked when the class loads
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 51;
                    break;
                case 1:
                    mask = 27;
                    break;
                case 2:
                    mask = 80;
                    break;
                case 3:
                    mask = 24;
                    break;
                default:
                    mask = 57;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    public void enqueueLoad(URI uri, int batch) {
        executor.submit(new CacheLoadTask(this, uri, batch));
    }

    void loadImage(URI uri, int batch) {
        Bitmap bitmap = null;
        // On a cache hit the method returns early. A miss, or an unknown scheme, falls through to
        // fetchBitmap.
        if (hasKnownScheme(uri)) {
            bitmap = readCachedBitmap(uri);
            if (bitmap != null) {
                urlIndex.finish(uri);
                cacheStore.saveBitmap(uri, bitmap, batch);
                return;
            }
        }
        bitmap = fetchBitmap(uri);
        // finish runs whether or not the fetch produced a bitmap, but only a non-null bitmap is
        // saved.
        urlIndex.finish(uri);
        if (bitmap != null) {
            cacheStore.saveBitmap(uri, bitmap, batch);
        }
    }

    Bitmap fetchBitmap(URI uri) {
        Bitmap bitmap = null;
        // With connectivity disabled the method returns null without touching the network or the
        // disk cache.
        if (connectivity.isDisabled()) {
            Log2.debug(TAG, STRINGS[2] + uri);
            return bitmap;
        }
        // A URI the index already knows is only read from disk. If its file is missing or cannot
        // be decoded, this returns null and no download is attempted.
        if (urlIndex.contains(uri)) {
            urlIndex.markUsed(uri);
            return readCachedBitmap(uri);
        }
        try {
            URLConnection connection = uri.toURL().openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.connect();
            InputStream stream = new BufferedInputStream(connection.getInputStream());
            byte[] data;
            try {
                data = CryptoUtils.readAll(stream);
            } finally {
                stream.close();
            }
            // The bytes are cached before decoding, so data that BitmapFactory rejects
            // (decodeByteArray then returns null) is still written to disk.
            writeCache(uri, data);
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (MalformedURLException e) {
            Log2.infoAltTag(TAG, STRINGS[4], e);
        } catch (SocketTimeoutException e) {
            Log2.info(TAG, STRINGS[1] + uri);
        } catch (IOException e) {
            Log2.warningAltTag(TAG, STRINGS[3], e);
        }
        return bitmap;
    }

    public Bitmap readCachedBitmap(URI uri) {
        Bitmap bitmap = null;
        File dir = cacheDir(context);
        File cacheFile = new File(dir, cacheFileName(uri));
        // allowThreadDiskWrites also allows disk reads on this thread. It returns the previous
        // policy, which the finally block puts back on every exit path.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            if (!cacheFile.exists()) {
                return null;
            }
            InputStream inputStream = null;
            try {
                inputStream = new BufferedInputStream(new FileInputStream(cacheFile));
                // decodeStream returns null for undecodable data without throwing, so a file that
                // exists can still yield null.
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            } catch (Exception e) {
                Log2.infoAltTag(TAG, STRINGS[5] + uri, e);
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e2) {
                    }
                }
                return null;
            }
            return bitmap;
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    public void writeCache(URI uri, byte[] data) {
        File cacheFile = new File(cacheDir(context), cacheFileName(uri));
        try {
            StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
            try {
                // FileOutputStream truncates any existing file, so a new download replaces the old
                // cached bytes. Failures are logged and swallowed.
                FileChannel outChannel = new FileOutputStream(cacheFile).getChannel();
                try {
                    outChannel.write(ByteBuffer.wrap(data));
                } finally {
                    outChannel.close();
                }
            } finally {
                StrictMode.setThreadPolicy(policy);
            }
        } catch (Exception e) {
            Log2.infoAltTag(TAG, STRINGS[0] + uri, e);
        }

    }

    public boolean hasKnownScheme(URI uri) {
        String scheme = uri.getScheme();
        // Only URIs whose scheme matches one of these two strings get the cache-first path in
        // loadImage.
        return scheme.equals(STRINGS[7]) || scheme.equals(STRINGS[6]);
    }

    public static File cacheDir(Context context) {
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            return new File(context.getFilesDir().getPath(), STRINGS[8]);
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    final void ensureCacheDir() {
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            // mkdir creates only the last path component and returns false if it already exists,
            // which is ignored here.
            cacheDir(context).mkdir();
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    final String cacheFileName(URI uri) {
        return uri.toString().replace('/', '_');
    }

    public void prefetchAll(final Set<URI> uris) {
        // Returns right away; the prefetch runs later on the executor.
        executor.submit(new PrefetchTask(this, uris));
    }
}
