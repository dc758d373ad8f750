/*
 * Map of attributes describing a view class. It is seeded with the formatted class name and, when
 * provided, one extra integer entry.
 */
package com.apptimize;

import java.util.HashMap;

final class ViewAttributeMap extends HashMap<String, Object> {
    private static final String ENTRY_KEY = decode("");

    /**
     * The constructor arguments are kept in these fields as well as being stored in the map.
     */
    final Integer extraValue;
    final String extraKey;
    final Class viewClass;

    ViewAttributeMap(Class viewClass, Integer extraValue, String extraKey) {
        this.viewClass = viewClass;
        this.extraValue = extraValue;
        this.extraKey = extraKey;
        // The class name is formatted by ClassNameFormatter before storing, and viewClass must not
        // be null, since getName is called on it.
        this.put(ENTRY_KEY, ClassNameFormatter.format(viewClass.getName()));
        // With a null extraValue the map holds only the class-name entry; an extraKey equal to
        // ENTRY_KEY would overwrite that entry.
        if (extraValue != null) {
            this.put(extraKey, extraValue);
        }
    }

    // Reverses the XOR encoding of the string constant
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 103;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 63;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 107;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
