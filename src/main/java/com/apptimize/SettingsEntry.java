/*
 * Holds one settings record read from JSON: a string key, a ConfigFlags value and a
 * SettingsOptions value, none of which may be null. fromJson reads the key and two nested objects
 * under names taken from a three-entry static table, leaves the parsing of those objects to the
 * two types' own fromJson, and passes the results to the constructor, which enforces the non-null
 * rule.
 */
package com.apptimize;

import org.json.JSONObject;

public class SettingsEntry {
    public final String key;
    public final ConfigFlags settings;
    public final SettingsOptions options;
    /**
     * Built by the static initializer; slots 0 and 2 name the nested objects, and slot 1 names the
     * key field.
     */
    private static final String[] strings;

    /**
     * The fields are assigned before the check, but any null argument still makes construction
     * throw NullPointerException, so no caller receives an instance with a null field.
     */
    public SettingsEntry(String key, ConfigFlags settings, SettingsOptions options) {
        super();
        this.key = key;
        this.settings = settings;
        this.options = options;
        if(key != null && settings != null && options != null) {
            return;
        }

        throw new NullPointerException();
    }

    /**
     * Options are parsed before settings, so a bad options object is reported first;
     * ConfigFlags.fromJson receives null as its second argument. A missing field raises a
     * JSONException, which the catch rethrows unchanged.
     */
    public static SettingsEntry fromJson(JSONObject json) {
        try {
            String key = json.getString(SettingsEntry.strings[1]);
            SettingsOptions options = SettingsOptions.fromJson(json.getJSONObject(SettingsEntry.strings[0]));
            ConfigFlags settings = ConfigFlags.fromJson(json.getJSONObject(SettingsEntry.strings[2]), null);
            return new SettingsEntry(key, settings, options);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Lets the checked exception pass as if unchecked, because T is inferred as
        // RuntimeException at the call site.
        throw (T) thrown;
    }

    // Decodes the string table
    static {
        // State -1 writes slot 0, state 0 writes slot 1, and state 1 writes slot 2 and publishes
        // the table.
        String[] table = new String[3];
        String[] target = table;
        int slot = 0;
        String encoded = "";
        int state = -1;
        outer: while (true) {
            int current = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int phase;
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int mask;
                        // The masks cycle by pos modulo 5; for example, pos 5 wraps back to the
                        // mask 102.
                        switch (pos % 5) {
                            case 0:
                                mask = 102;
                                break;
                            case 1:
                                mask = 114;
                                break;
                            case 2:
                                mask = 36;
                                break;
                            case 3:
                                mask = 13;
                                break;
                            default:
                                mask = 49;
                                break;
                        }
                        work[at] = (char) (ch ^ mask);
                        pos++;
                        // Reached only while characters remain, so it always breaks, and one
                        // character is decoded per step.
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    phase = 1;
                    continue;
                }
                if ((limit = limit) <= pos) {
                    String decoded = new String(buffer).intern();
                    int end = limit;
                    switch (current) {
                        case 0:
                            target[slot] = decoded;
                            target = table;
                            slot = 2;
                            encoded = "";
                            state = 1;
                            continue outer;
                        case 1:
                            target[slot] = decoded;
                            strings = table;
                            break outer;
                        default:
                            target[slot] = decoded;
                            target = table;
                            slot = 1;
                            encoded = "";
                            state = 0;
                            continue outer;
                    }
                }
                phase = 0;
            }
        }
    }
}
