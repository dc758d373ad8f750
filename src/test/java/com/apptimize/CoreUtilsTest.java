/*
 * Checks the small helpers the core relies on: class initialization, HTTP status-line parsing, a
 * Base64 stream codec, an LRU cache, a ring buffer, JSON conversion and comparison by value, gzip
 * failure and guarded runners. Each test builds its own objects and shares no state with the
 * others.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreUtilsTest {

    // Every class whose static strings are decoded as it loads hands back the blanks without throwing or hanging.
    @Test(timeout = 10000)
    public void classesWithBlankStringsLoad() throws Exception {
        // Class.forName with initialize set to true runs each static initializer; the 10 s timeout
        // turns a hang into a failure.
        for (String name : new String[]{"StatusLine", "Base64OutputStream", "SafeRunnable", "CommonUtils",
                "CryptoUtils", "Log2", "TaskDispatcher", "ApptimizeConfig"}) {
            Class.forName("com.apptimize." + name, true, getClass().getClassLoader());
        }
        assertEquals("", CommonUtils.getDefaultString());
    }

    @Test
    public void statusLineParsesCodeAndReasonAndRefusesAMalformedLine() {
        StatusLine line = StatusLine.parse("HTTP/1.1 304 Not Modified");
        assertEquals(304, line.code);
        assertEquals("Not Modified", line.reason);
        assertNull(StatusLine.parse(null));
        // The code 2x0 is not numeric, so parse has to throw.
        try {
            StatusLine.parse("HTTP/1.1 2x0 OK");
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof ProtocolException);
        }
    }

    // The stream encodes (option 1) and decodes (option 0) Base64 as the standard alphabet does, padding included.
    @Test
    public void base64StreamRoundTrips() throws Exception {
        // 20 bytes make six full 3-byte groups with 2 bytes left over, so the encoding is 28
        // characters ending in one '='.
        byte[] data = "any carnal pleasure.".getBytes("UTF-8");
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        Base64OutputStream out = new Base64OutputStream(encoded, 1);
        out.write(data, 0, data.length);
        // close has to flush the last partial group and its padding.
        out.close();
        assertEquals(java.util.Base64.getEncoder().encodeToString(data), encoded.toString("US-ASCII"));

        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        Base64OutputStream in = new Base64OutputStream(decoded, 0);
        // A trailing newline is added, so the decoder has to skip it without producing bytes.
        byte[] text = (encoded.toString("US-ASCII") + "\n").getBytes("US-ASCII");
        in.write(text, 0, text.length);
        in.close();
        assertTrue(Arrays.equals(data, decoded.toByteArray()));
    }

    // The least recently used entry is the one evicted, not the first inserted.
    @Test
    public void lruCacheEvictsTheLeastRecentlyUsed() {
        // With capacity 2, the get below makes a the most recent entry, which leaves b to be
        // evicted when c arrives.
        LruCache<String, Integer> cache = new LruCache<String, Integer>(2);
        cache.put("a", 1);
        cache.put("b", 2);
        cache.get("a");
        cache.put("c", 3);
        assertTrue(cache.containsKey("a"));
        assertFalse(cache.containsKey("b"));
    }

    @Test
    public void ringBufferKeepsTheLastItemsInOrderAndDrains() {
        RingBuffer<Integer> buffer = new RingBuffer<Integer>(3);
        // Capacity 3 with 1 through 5 added: 1 and 2 are overwritten and the rest stay oldest
        // first.
        for (int i = 1; i <= 5; i++) buffer.add(i);
        assertEquals(Arrays.asList(3, 4, 5), buffer.drain());
        // drain empties the buffer, so a later snapshot has nothing in it.
        assertTrue(buffer.snapshot().isEmpty());
    }

    // JSON numbers compare by value: an int read back as a long, a whole double, nested maps and lists.
    @Test
    public void jsonValuesCompareByValue() throws Exception {
        JSONObject json = new JSONObject("{\"n\":1,\"list\":[1,{\"k\":true}],\"nil\":null}");
        // toMap turns the JSON int into a Long and keeps JSON null as a present key with a null
        // value.
        Map<Object, Object> map = JsonUtils.toMap(json);
        assertEquals(1L, map.get("n"));
        assertTrue(map.containsKey("nil"));
        assertNull(map.get("nil"));
        assertTrue(JsonUtils.jsonEquals(json.get("n"), 1L));
        assertTrue(JsonUtils.toJson(map).getJSONArray("list").getJSONObject(1).getBoolean("k"));
        // Numbers compare by value across types: 1 equals 1.0, and 1 does not equal 1.5.
        assertTrue(CommonUtils.numbersEqual(1, 1.0d));
        assertFalse(CommonUtils.numbersEqual(1L, 1.5d));
        Map<String, Object> a = new HashMap<String, Object>();
        a.put("x", 2);
        Map<String, Object> b = new HashMap<String, Object>();
        b.put("x", 2L);
        // Integer 2 and Long 2 count as equal map values.
        assertTrue(CommonUtils.mapsEqual(a, b));
        // A null against 2 makes the maps differ even though the key sets are the same.
        b.put("x", null);
        assertFalse(CommonUtils.mapsEqual(a, b));
    }

    // The blank charset name makes gzip fail: the code passes the failure on to its caller.
    @Test
    public void gzipWithTheBlankCharsetFails() {
        try {
            CryptoUtils.gzip("payload");
            fail();
        } catch (Exception e) {
            // Any other exception type, or no exception at all, fails the test.
            assertTrue(e instanceof UnsupportedEncodingException);
        }
    }

    @Test
    public void guardedRunLogsAFailureAndGoesOn() {
        final int[] after = new int[1];
        // runGuarded has to swallow the exception, or the test stops here.
        DebugFlags.runGuarded("tag", new Runnable() {
            @Override
            public void run() { throw new IllegalArgumentException(); }
        });
        DebugFlags.runSafely("tag", new Runnable() {
            @Override
            public void run() { after[0]++; }
        });
        // runSafely ran its task exactly once after the failed guarded run.
        assertEquals(1, after[0]);
    }
}
