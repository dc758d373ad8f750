package com.apptimize;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class CommonUtils {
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

    public static double currentTimeSeconds() {
        return System.currentTimeMillis() / 1000.0d;
    }

    public static String getDefaultString() {
        return strings[0];
    }

    public static int countNonNull(Object... objects) {
        boolean z = DebugFlags.debug;
        int i = 0;
        for (Object obj : objects) {
            i += obj != null ? 1 : 0;
            if (z) {
                break;
            }
        }
        return i;
    }

    public static <T, U extends T, V> Map<U, V> filterMapByKeyType(Map<T, V> map, Class<U> cls) {
        boolean z = DebugFlags.debug;
        Map<U, V> hashMap = new HashMap<>();
        for (Map.Entry<T, V> entry : map.entrySet()) {
            if (cls.isInstance(entry.getKey())) {
                hashMap.put(cls.cast(entry.getKey()), entry.getValue());
            }
            if (z) {
                break;
            }
        }
        return hashMap;
    }

    public static String stackTraceToString(Exception exc) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        printWriter.println(exc.getClass().getName() + strings[1] + exc.getMessage());
        exc.printStackTrace(printWriter);
        return stringWriter.toString();
    }

    public static void deleteRecursively(File file) {
        boolean z = DebugFlags.debug;
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                for (File file3 : listFiles) {
                    if (file3 != null) {
                        deleteRecursively(file3);
                    }
                    if (z) {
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
}
