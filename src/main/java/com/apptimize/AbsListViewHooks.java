/*
 * Registers one resolver binding. The key is built from the first name in the array, with the
 * standard resolver type and a Boolean value type. It is bound to a boolean-returning AbsListView
 * method named by the second entry. The names are decoded once, when the class initialises, so
 * registerHooks only reads them.
 */
package com.apptimize;

import android.widget.AbsListView;

public class AbsListViewHooks {
    private static final String[] names = {decode(""), decode("")};

    // String constants are stored XOR-encoded
    private static String decode(String encoded) {
        // The key cycles with period five by index. Because XOR is its own inverse, the same
        // routine both encodes and decodes, and the output has the same length as the input.
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 125;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        // Interning makes equal decoded strings share one instance across calls.
        return new String(chars).intern();
    }

    public static void registerHooks(ValueResolver observerRegistry) {
        observerRegistry.registerAndBind(ResolverKey.create(names[0], ResolverType.STANDARD, TypeSpec.of(Boolean.class), MethodSpec.of(AbsListView.class, Boolean.TYPE, names[1])));
    }
}
