/*
 * Builds a JSON object of capability numbers under seven keys whose names come from the masked
 * table. All the values are put in the constructor, so the object is complete once constructed;
 * the reporter is only stored for later use.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class CapabilitiesJson extends JSONObject {
    private static final String[] STRINGS = new String[7];
    final CapabilitiesReporter reporter;

    // Keys are kept XOR-masked and unmasked when the class loads.
    static {
        for (int i = 0; i < STRINGS.length; i++) {
            STRINGS[i] = unmask("");
        }
    }

    /**
     * Uses the same position-keyed XOR as the other tables: the key is chosen by the character's
     * index mod 5, and the result is interned.
     */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 94;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    CapabilitiesJson(CapabilitiesReporter reporter) throws JSONException {
        this.reporter = reporter;
        put(STRINGS[1], 4);
        // The only value that varies: 1 if RuntimeState.isArmed() is true at construction time,
        // otherwise 0, and it is not updated afterwards.
        put(STRINGS[3], RuntimeState.isArmed() ? 1 : 0);
        put(STRINGS[2], 2);
        put(STRINGS[0], 1);
        put(STRINGS[5], 1);
        put(STRINGS[4], 2);
        put(STRINGS[6], 1);
    }
}
