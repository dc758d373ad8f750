/*
 * Bundles one provider action call into a string-keyed map so its details can be handled as plain
 * key/value data. The constructor keeps each argument in a final field and also copies it into the
 * map under a key from the strings table. The argument array is flattened to text by
 * Arrays.toString, and the two checksums are stored as boxed Long values. One fixed entry pairs
 * two table strings rather than carrying a constructor argument.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

class ActionPayload extends HashMap<String, Object> {
    final String providerName;
    final String actionName;
    final Object[] args;
    final long msgChecksum;
    final long myChecksum;
    final ServiceSession session;
    /**
     * Built once at class load; the constructor uses all seven entries, six as map keys and index
     * 2 as the one constant value.
     */
    private static final String[] strings = {decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};

    // Strings are stored XOR-masked with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 91;
                    break;
                case 1:
                    mask = 42;
                    break;
                case 2:
                    mask = 21;
                    break;
                case 3:
                    mask = 97;
                    break;
                default:
                    mask = 106;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    ActionPayload(ServiceSession session, String providerName, String actionName, Object[] args, long msgChecksum, long myChecksum) {
        this.session = session;
        this.providerName = providerName;
        this.actionName = actionName;
        this.args = args;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
        // This pair comes only from the table, so every payload carries the same entry whatever
        // arguments it was built with.
        put(strings[1], strings[2]);
        put(strings[6], providerName);
        put(strings[4], actionName);
        // The entry is a text snapshot, so {1, "a"} is stored as "[1, a]" and a null array as
        // "null"; later changes to the array leave it unchanged, though the args field still
        // refers to the same array.
        put(strings[5], Arrays.toString(args));
        put(strings[0], msgChecksum);
        put(strings[3], myChecksum);
    }
}
