/*
 * JSONObject that records a bitmap drawable's intrinsic width and height under the two keys in
 * keys, filled once in the constructor. Any JSONException from put reaches the caller. Android
 * reports -1 for a drawable with no intrinsic size.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;

import org.json.JSONException;
import org.json.JSONObject;

class BitmapDimensions extends JSONObject {
    final DrawableConverter collector;
    final BitmapDrawable bitmap;

    BitmapDimensions(DrawableConverter collector,
                            BitmapDrawable bitmap) throws JSONException {
        this.collector = collector;
        this.bitmap = bitmap;

        this.put(keys[0],bitmap.getIntrinsicWidth());
        this.put(keys[1],bitmap.getIntrinsicHeight());
    }

    private static final String[] keys = { decode(""), decode("") };

    // Reverses the XOR obfuscation applied to the embedded string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0: key = 67; break;
                case 1: key = 97; break;
                case 2: key = 45; break;
                case 3: key = 104; break;
                default: key = 29; break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
