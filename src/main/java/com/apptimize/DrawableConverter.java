/*
 * Converts drawables held in a DrawableHolder to and from JSON objects tagged by type. Colour
 * drawables make the full round trip through the RGBA channel converter. For bitmap drawables, the
 * converter writes their size; when a BitmapCache is present, it also stores the bitmap in the
 * cache and records its URI. Reading a bitmap back needs both that cache and the URI, so an
 * instance without a cache can only read colours.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drawables in JSON: a colour by its RGBA channels, a bitmap by its size and the cache URI it is
 * kept under (none without a cache).
 */
class DrawableConverter implements Converter<JSONObject, DrawableHolder> {
    static final String TYPE = "type";
    static final String COLOR = "color";
    static final String BITMAP = "bitmap";
    static final String SIZE = "size";
    static final String URI_KEY = "uri";

    /**
     * The shared instance has no cache: it writes bitmap sizes but throws when asked to read any
     * bitmap.
     */
    static final DrawableConverter DEFAULT = new DrawableConverter(null);

    static final RgbaJsonConverter<Integer> colors = new RgbaJsonConverter<Integer>() {
        @Override
        protected int[] toChannels(Integer color) {
            // Channel order is red, green, blue, alpha. fromRgba undoes it through Color.argb,
            // which takes alpha first.
            return new int[]{Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color)};
        }

        @Override
        protected Integer fromRgba(int red, int green, int blue, int alpha) {
            return Color.argb(alpha, red, green, blue);
        }

        @Override
        public Class<Integer> getTargetClass() {
            return Integer.class;
        }
    };

    private final BitmapCache cache;

    private DrawableConverter(BitmapCache cache) {
        this.cache = cache;
    }

    static DrawableConverter create(BitmapCache cache) {
        return new DrawableConverter(cache);
    }

    @Override
    public JSONObject serialize(DrawableHolder holder) throws JSONException {
        Drawable drawable = holder.getDrawable();
        JSONObject json = new JSONObject();
        if (drawable instanceof ColorDrawable) {
            json.put(TYPE, COLOR);
            json.put(COLOR, colors.serialize(((ColorDrawable) drawable).getColor()));
        } else if (drawable instanceof BitmapDrawable) {
            json.put(TYPE, BITMAP);
            json.put(SIZE, new BitmapDimensions(this, (BitmapDrawable) drawable));
            if (cache != null) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                // The key is the bitmap scheme plus the bitmap's identity hash in hex, e.g. a hash
                // of 0x1a2b3c gives bitmap:1a2b3c. The same bitmap object therefore always maps to
                // the same key.
                URI uri = URI.create(BITMAP + ':' + Integer.toHexString(System.identityHashCode(bitmap)));
                // The bitmap is written to the cache before its URI is recorded, so any reader of
                // this JSON finds it under that key.
                cache.writeBitmap(uri, bitmap, 100);
                json.put(URI_KEY, uri.toString());
            }
        } else {
            // Any other kind of drawable is rejected with its class name as the message; a null
            // drawable also lands here, with a null message.
            throw new ApptimizeRuntimeException(new IllegalArgumentException(drawable == null ? null : drawable.getClass().getName()));
        }
        return json;
    }

    @Override
    public DrawableHolder deserialize(JSONObject json) throws JSONException {
        String type = json.getString(TYPE);
        if (COLOR.equals(type)) {
            return DrawableHolder.of(new ColorDrawable(colors.deserialize(json.getJSONObject(COLOR))));
        }
        // A bitmap is read back only when there is a cache and a stored URI. A missing bitmap, a
        // missing URI or no cache all fall through to the ResolveException below, which names the
        // type.
        if (BITMAP.equals(type) && cache != null && json.has(URI_KEY)) {
            try {
                Bitmap bitmap = cache.readBitmap(new URI(json.getString(URI_KEY)));
                if (bitmap != null) {
                    // Null resources give the bitmap the default density; toDrawable later
                    // rebuilds it against a view's resources.
                    return DrawableHolder.of(new BitmapDrawable(null, bitmap));
                }
            } catch (URISyntaxException e) {
                // A malformed stored URI is reported with its text.
                throw new ResolveException(json.getString(URI_KEY), e);
            }
        }
        throw new ResolveException(type);
    }

    @Override
    public Class<JSONObject> getSourceClass() {
        return JSONObject.class;
    }

    @Override
    public Class<DrawableHolder> getTargetClass() {
        return DrawableHolder.class;
    }
}
