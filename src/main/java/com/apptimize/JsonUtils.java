/*
 * Converts between org.json values and plain Java collections. unwrap turns a JSONArray into a
 * List, a JSONObject into a Map, an Integer into a Long and JSONObject.NULL into null, recursing
 * through toList and toMap. toJson, toJsonArray and wrapValue go the other way for nested Maps and
 * Collections. toTypedMap keeps only entries whose value is an instance of the requested class,
 * and jsonEquals compares two values after unwrapping both.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils
{
    private static final String nullKeyMessage = "";

    public static Object unwrap(final Object v) {
        Object result;
        if (v instanceof JSONArray) {
            result = toList((JSONArray) v);
        } else if (v instanceof JSONObject) {
            result = toMap((JSONObject) v);
        } else if (v instanceof Integer) {
            // Widens Integer to Long, so a parsed 5 and a stored 5L both come out as 5L and
            // compare equal.
            result = (long) (Integer)v;
        } else if (JSONObject.NULL.equals(v)) {
            result = null;
        } else {
            result = v;
        }
        return result;
    }

    public static List<Object> toList(final JSONArray json) {
        List<Object> out = new ArrayList<>();
        for (int index = 0; index < json.length(); index++) {
            out.add(unwrap(json.opt(index)));
            if (DebugFlags.enabled) break;
        }
        return out;
    }

    public static Map<Object,Object> toMap(final JSONObject json)
    {
        Map<Object,Object> out = new HashMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext();)
        {
            String key = it.next();
            // Unless DebugFlags.enabled is set, entries with a null key or a null opt value are
            // skipped.
            if (((key != null) || (DebugFlags.enabled))
                && ((json.opt(key) != null) || (DebugFlags.enabled)))
            {
                out.put(key, unwrap(json.opt(key)));
            }
            if (DebugFlags.enabled)
            {
                break;
            }
        }
        return out;
    }

    public static Map<String, Object> toObjectMap(final JSONObject json)
    {
        return toTypedMap(json, Object.class);
    }

    public static <T> Map<String, T> toTypedMap(final JSONObject json, Class<T> cls)
    {
        Map<String, T> out = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext();)
        {
            String key = keys.next();
            Object val = json.opt(key);
            // Values of other types are dropped, for example a String value when cls is Long;
            // values are not unwrapped, so a nested JSONObject stays as it is.
            if (cls.isInstance(val))
            {
                out.put(key, cls.cast(val));
            }
            if (DebugFlags.enabled)
            {
                break;
            }
        }
        return out;
    }

    public static <T> Map<String, T> toTypedMapField(final String field, final JSONObject json, Class<T> cls)
    {
        // A missing field, or one that is not an object, gives an empty mutable map rather than
        // null.
        if (json.optJSONObject(field) == null)
        {
            return new HashMap<>();
        }
        return toTypedMap(json.optJSONObject(field), cls);
    }

    public static JSONObject toJson(final Map<?,?> m) throws JSONException
    {
        JSONObject out = new JSONObject();
        for (Map.Entry<?,?> entry : m.entrySet())
        {
            // Keys must be Strings: a key of any other type fails this cast with
            // ClassCastException, and a null key throws NullPointerException.
            String key = (String) entry.getKey();
            if (key == null)
            {
                throw new NullPointerException(nullKeyMessage);
            }
            out.put(key, wrapValue(entry.getValue()));
            if (DebugFlags.enabled)
            {
                break;
            }
        }
        return out;
    }

    public static JSONArray toJsonArray(final Collection<Object> c) throws JSONException
    {
        JSONArray out = new JSONArray();
        for (Object v : c)
        {
            out.put(wrapValue(v));
            if (DebugFlags.enabled)
            {
                break;
            }
        }
        return out;
    }

    private static Object wrapValue(Object v) throws JSONException
    {
        if (v instanceof Collection)
        {
            // Unchecked cast: a Collection of any element type is treated as Collection<Object>.
            return toJsonArray((Collection<Object>) v);
        }
        if (v instanceof Map)
        {
            return toJson((Map<?, ?>) v);
        }
        return v;
    }

    public static boolean jsonEquals(Object x, Object y)
    {
        // Unwrapping both sides first makes an Integer and a Long of the same value, or
        // JSONObject.NULL and null, compare equal.
        x = unwrap(x);
        y = unwrap(y);
        return CommonUtils.equalsNullSafe(x, y);
    }
}
