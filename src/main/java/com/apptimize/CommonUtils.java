/*
 * Static helpers shared across the package: a seconds clock, null-safe and number-aware equality
 * for values and maps, filtering a map by key type, formatting an exception with its stack trace,
 * and recursive file deletion. mapsEqual builds on numbersEqual and equalsNullSafe so that numbers
 * of different boxed types compare by value. Several loops read DebugFlags.debug once on entry and
 * stop after the first element when it is set.
 */
package com.apptimize;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class CommonUtils {
    /**
     * Index 0 is returned by getDefaultString; index 1 separates class name from message in
     * stackTraceToString.
     */
    private static final String[] strings = {decode(""), decode("")};
    private static final String TAG = CommonUtils.class.getSimpleName();

    // Strings are stored XOR-masked with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 124;
                    break;
                case 1:
                    mask = 25;
                    break;
                case 2:
                    mask = 105;
                    break;
                case 3:
                    mask = 35;
                    break;
                default:
                    mask = 16;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Fractional seconds since the epoch; for example 1500 ms gives 1.5.
     */
    public static double currentTimeSeconds() {
        return System.currentTimeMillis() / 1000.0d;
    }

    public static String getDefaultString() {
        return strings[0];
    }

    /**
     * Counts non-null arguments; (a, null, b) gives 2 and a call with no arguments gives 0.
     */
    public static int countNonNull(Object... objects) {
        boolean debug = DebugFlags.debug;
        int count = 0;
        for (Object object : objects) {
            count += object != null ? 1 : 0;
            if (debug) {
                break;
            }
        }
        return count;
    }

    /**
     * Keeps only entries whose key is an instance of cls, cast to that type; keys {"a", 1} with
     * String.class leave just "a". A null key is dropped because isInstance is false for null, and
     * values are placed in the new map as they are.
     */
    public static <T, U extends T, V> Map<U, V> filterMapByKeyType(Map<T, V> map, Class<U> cls) {
        boolean debug = DebugFlags.debug;
        Map<U, V> result = new HashMap<>();
        for (Map.Entry<T, V> entry : map.entrySet()) {
            if (cls.isInstance(entry.getKey())) {
                result.put(cls.cast(entry.getKey()), entry.getValue());
            }
            if (debug) {
                break;
            }
        }
        return result;
    }

    /**
     * The first line holds class name, separator and message (a null message prints as "null"),
     * followed by the full printed stack trace.
     */
    public static String stackTraceToString(Exception exc) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        printWriter.println(exc.getClass().getName() + strings[1] + exc.getMessage());
        exc.printStackTrace(printWriter);
        return stringWriter.toString();
    }

    /**
     * Children are removed before the directory itself because File.delete does not remove a
     * non-empty directory; delete results are not checked, and when listFiles returns null the
     * directory is attempted as is.
     */
    public static void deleteRecursively(File file) {
        boolean debug = DebugFlags.debug;
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                for (File child : listFiles) {
                    if (child != null) {
                        deleteRecursively(child);
                    }
                    if (debug) {
                        break;
                    }
                }
            }
        }
        file.delete();
    }

    public static boolean equalsNullSafe(Object lhs, Object rhs) {
        return lhs == null ? rhs == null : lhs.equals(rhs);
    }

    /**
     * Integral boxed types compare exactly as longs, so values above 2^53 are not rounded; if
     * either side is Float, Double or another Number, both go through doubleValue, so Integer 1
     * equals Double 1.0.
     */
    public static boolean numbersEqual(Number lhs, Number rhs) {
        if (isIntegral(lhs) && isIntegral(rhs)) {
            return lhs.longValue() == rhs.longValue();
        }
        return lhs.doubleValue() == rhs.doubleValue();
    }

    private static boolean isIntegral(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    /**
     * Equal size plus every lhs key present in rhs with a matching value implies equality.
     */
    public static boolean mapsEqual(Map<?, ?> lhs, Map<?, ?> rhs) {
        if (lhs.size() != rhs.size()) {
            return false;
        }
        for (Map.Entry<?, ?> entry : lhs.entrySet()) {
            Object other = rhs.get(entry.getKey());
            boolean same = entry.getValue() instanceof Number && other instanceof Number
                    ? numbersEqual((Number) entry.getValue(), (Number) other) : equalsNullSafe(entry.getValue(), other);
            // containsKey separates a null value from a missing key: for {k: null} against {j:
            // null}, rhs.get(k) is null and would match, but containsKey(k) is false.
            if (!same || !rhs.containsKey(entry.getKey())) {
                return false;
            }
        }
        return true;
    }
}
