/*
 * Builds a HashMap record of one provider action. The constructor keeps the session, provider,
 * action, arguments and two checksums in fields and copies them into the map under keys from a
 * decoded table, along with one fixed pair taken from that same table.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

class ProviderActionMap extends HashMap<String, Object>
{
    final ServiceSession owner;
    final String providerName;
    final String actionName;
    final Object[] args;
    final long msgChecksum;

    final long myChecksum;

    ProviderActionMap(ServiceSession session, String provider, String action, Object[] arguments, long messageChecksum, long ownChecksum) {
        boolean guard = Config.guard;
        owner = session;
        providerName = provider;
        actionName = action;
        args = arguments;
        msgChecksum = messageChecksum;
        myChecksum = ownChecksum;

        put(keys[5], keys[6]);
        put(keys[0], providerName);
        put(keys[3], actionName);
        // The arguments are stored as Arrays.toString text, so later changes to the array's
        // elements don't alter this entry, while the args field still refers to the same array.
        put(keys[1], Arrays.toString(args));
        // Both long checksums are autoboxed to Long values in the map.
        put(keys[2], msgChecksum);
        put(keys[4], myChecksum);

        if (Log2.level != 0)
        {
            Config.guard = !guard;
        }
    }

    /**
     * Each entry is decoded once when the class loads. The puts above use fixed indexes, so the
     * order must not change.
     */
    private static final String keys[] = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    // XORs each character with a repeating five-value mask.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++)
        {
            int mask;
            switch (n % 5)
            {
                case 0:
                    mask = 86;
                    break;
                case 1:
                    mask = 110;
                    break;
                case 2:
                    mask = 68;
                    break;
                case 3:
                    mask = 31;
                    break;
                default:
                    mask = 12;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        return new String(chars).intern();
    }
}
