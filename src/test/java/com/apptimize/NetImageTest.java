/*
 * Checks ImageCache's download path. setUp serves a 4×3 PNG at "/logo.png" and builds a cache that
 * hands decoded bitmaps to a BitmapCache, with loads running on a single-thread executor. load()
 * enqueues a URI, then waits on an empty task submitted to the same executor, which completes only
 * after work queued before it. Tests then inspect the bitmap cache, the disk cache file and the
 * server's request count.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.apptimize.stubs.ReplacementServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetImageTest {
    private Context ctx;
    private ReplacementServer server;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final BitmapCache bitmaps = new BitmapCache();
    private ImageCache images;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        server = ReplacementServer.start();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The quality argument has no effect on lossless PNG output.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.serve("/logo.png", 200, png.toByteArray());
        images = new ImageCache(new BitmapUriWriter(bitmaps), ctx, executor, new ConnectivityChecker(ctx), new UrlIndex());
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
        server.close();
    }

    private void load(URI uri) throws Exception {
        images.enqueueLoad(uri, 100);
        // The single thread runs tasks in order, so get() returns only after earlier queued work
        // has finished.
        executor.submit(new Runnable() { public void run() { } }).get();
    }

    // Downloaded once into the disk cache, then read from there: the server sees one request.
    @Test
    public void downloadsCachesAndHandsOnTheImage() throws Exception {
        URI uri = new URI(server.url("/logo.png"));
        load(uri);
        assertNotNull(bitmaps.readBitmap(uri));
        // The disk copy sits under cacheDir with the name cacheFileName gives for this URI.
        assertTrue(new File(ImageCache.cacheDir(ctx), images.cacheFileName(uri)).exists());
        URI again = new URI(server.url("/logo.png"));
        // The prefetch and the second load of the same URL are served from disk, so the server
        // still counts one request.
        images.prefetchAll(Collections.singleton(again));
        load(again);
        assertEquals(1, server.received().size());
        assertEquals("GET", server.received().get(0).method);
    }

    @Test
    public void failedOrOfflineDownloadHandsOnNothing() throws Exception {
        URI missing = new URI(server.url("/missing.png"));
        // "/missing.png" is never served: one request is made and no bitmap is handed on.
        load(missing);
        assertNull(bitmaps.readBitmap(missing));
        assertEquals(1, server.received().size());
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        URI offline = new URI(server.url("/logo.png"));
        load(offline);
        assertNull(bitmaps.readBitmap(offline));
        // While offline no request is made, so the count stays at 1.
        assertEquals(1, server.received().size());
    }
}
