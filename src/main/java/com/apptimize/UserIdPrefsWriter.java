/*
 * Preference edit operation that writes the stored user id under one fixed key. It is applied to
 * an editor supplied by the caller, so committing the edit is left to that caller.
 */
package com.apptimize;

import android.content.SharedPreferences;

final class UserIdPrefsWriter implements EditOperation {
    final String userId;
    private static final String userIdKey = decode("");

    // String constants are stored XOR-encoded
    private static String decode(String encoded) {
        // Same cycling five-key XOR scheme as the other decoders, with this file's own keys. The
        // output length equals the input length.
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    UserIdPrefsWriter(String userId) {
        this.userId = userId;
    }

    @Override
    public void apply(SharedPreferences sharedPreferences, SharedPreferences.Editor writer) {
        // The SharedPreferences argument is not read. Only the editor is changed.
        writer.putString(userIdKey, userId);
    }
}
