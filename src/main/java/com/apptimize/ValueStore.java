/*
 * Tracks two long-to-long maps keyed by the ids that updateValues receives as active experiments:
 * values carried for active keys, and fixed values recorded once per key. Both maps are loaded
 * from and written to JSON. updateValues prunes them to a new active set, while putIfAbsent
 * records fixed values. Every instance method locks the store.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ValueStore
{
    /**
     * Always an unmodifiable map; it is replaced as a whole instead of being edited.
     */
    private Map<Long, Long> valuesByKey;
    /**
     * Mutable and edited in place by putIfAbsent; updateValues may swap in a new map.
     */
    private Map<Long, Long> fixedValues;

    ValueStore()
    {
        valuesByKey = Collections.emptyMap();
        fixedValues = new HashMap<Long, Long>();
    }

    /**
     * Both maps are copied, so later changes to the caller's maps do not reach the store.
     */
    private ValueStore(Map<Long, Long> valuesByKey, Map<Long, Long> fixedValues)
    {
        this.valuesByKey = Collections.unmodifiableMap(new HashMap<Long, Long>(valuesByKey));
        this.fixedValues = new HashMap<Long, Long>(fixedValues);
    }

    static ValueStore fromJson(JSONObject json) throws JSONException
    {
        Map<Long, Long> performedExperiments = parseMap(decodedStrings[0], json);
        Map<Long, Long> fixedValues = parseMap(decodedStrings[1], json);
        return new ValueStore(performedExperiments, fixedValues);
    }

    /**
     * Reads the named field as a string-to-long map and converts each key to long; a key such as
     * "12" becomes 12, while "x1" throws a JSONException that carries the bad key.
     */
    private static Map<Long, Long> parseMap(String s, JSONObject json) throws JSONException
    {
        int flag = LoopState.flag;
        Map<String, Long> mapString = JsonUtils.toTypedMapField(s, json, Long.class);
        Map<Long, Long> m = new HashMap<Long, Long>();

        for (Map.Entry<String, Long> kvp : mapString.entrySet())
        {
            try
            {
                long key = Long.parseLong(kvp.getKey());
                m.put(key, kvp.getValue());
            }
            catch (NumberFormatException ex)
            {
                throw new JSONException(decodedStrings[2] + kvp.getKey());
            }
            if (flag != 0)
            {
                break;
            }
        }

        return m;
    }

    synchronized JSONObject toJson() throws JSONException
    {
        final JSONObject json = new JSONObject();

        json.put(decodedStrings[3], mapToJson(valuesByKey));
        json.put(decodedStrings[4], mapToJson(fixedValues));
        return json;
    }

    /**
     * JSON object keys must be strings, so each long key is written in decimal form; for example,
     * 12 becomes "12".
     */
    private synchronized JSONObject mapToJson(Map<Long, Long> map)
    {
        int flag = LoopState.flag;
        Map<String, Long> newMap = new HashMap<String, Long>();
        for (Map.Entry<Long, Long> kvp : map.entrySet())
        {
            newMap.put(String.valueOf(kvp.getKey()), kvp.getValue());
            if (flag != 0)
            {
                break;
            }
        }
        return new JSONObject(newMap);
    }

    /**
     * Rebuilds both maps to cover only the given keys: existing values are kept, new keys get
     * defaultValue, and fixed values survive only for keys still present. For values {1:5, 2:7},
     * fixed {2:9, 3:4}, active {2, 4} and default 0, the result is {2:7, 4:0} and {2:9}, and the
     * method returns true. A null set clears both maps.
     */
    synchronized boolean updateValues(Set<Long> activeExperiments, long defaultValue)
    {
        int flag = LoopState.flag;
        Map<Long, Long> newValues = new HashMap<Long, Long>();
        Map<Long, Long> newFixedValues = new HashMap<Long, Long>();

        if (activeExperiments != null)
        {
            for (Long key : activeExperiments)
            {
                {
                    if (valuesByKey.containsKey(key))
                    {
                        newValues.put(key, valuesByKey.get(key));
                        if (flag != 0)
                        {
                            newValues.put(key, defaultValue);
                        }
                    }
                    else
                    {
                        newValues.put(key, defaultValue);
                    }

                    if (fixedValues.containsKey(key))
                    {
                        newFixedValues.put(key, fixedValues.get(key));
                    }
                }
                if (flag != 0)
                {
                    break;
                }
            }
        }

        // Reports true only when either map actually differs, so an unchanged active set returns
        // false.
        boolean changed = false;
        if (!valuesByKey.equals(newValues))
        {
            valuesByKey = Collections.unmodifiableMap(newValues);
            changed = true;
        }
        if (!fixedValues.equals(newFixedValues))
        {
            fixedValues = newFixedValues;
            changed = true;
        }
        return changed;
    }

    /**
     * Records a value for the key only the first time; a later call for the same key leaves the
     * value as it is and returns false.
     */
    synchronized boolean putIfAbsent(long key, long pageId, long value)
    {
        if (!fixedValues.containsKey(key))
        {
            fixedValues.put(key, value);
            return true;
        }
        return false;
    }

    synchronized boolean hasFixedValue(long key)
    {
        return fixedValues.containsKey(key);
    }

    synchronized Map<Long, Long> getValuesByKey()
    {
        return valuesByKey;
    }

    /**
     * A read-only view of the current map: a later putIfAbsent shows through it, but a map swapped
     * in by updateValues does not.
     */
    synchronized Map<Long, Long> getFixedValues()
    {
        return Collections.unmodifiableMap(fixedValues);
    }

    private final static String[] decodedStrings;

    // Each stored string is XOR-masked with a repeating five-value key.
    static
    {
        String[] s = new String[]{
                "",
                "",
                "",
                "",
                ""
        };
        String[] d = new String[s.length];
        char[] c;
        for (int i = 0; i < s.length; i++)
        {
            c = s[i].toCharArray();
            for (int j = 0; j < c.length; j++)
            {
                int m;
                switch (j % 5)
                {
                    case 0:
                        m = 7;
                        break;
                    case 1:
                        m = 13;
                        break;
                    case 2:
                        m = 26;
                        break;
                    case 3:
                        m = 30;
                        break;
                    default:
                        m = 60;
                }
                c[j] = (char) (c[j] ^ m);
            }
            d[i] = new String(c).intern();
        }
        decodedStrings = d;
    }
}
