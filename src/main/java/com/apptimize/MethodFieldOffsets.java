/*
 * Value holder for four int offsets and an SDK level. A factory reads the four values through
 * reflection, using field names from a table that is filled once at class load.
 */
package com.apptimize;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class MethodFieldOffsets {

    /**
     * Shared placeholder with every value, including the SDK level, set to -1.
     */
    public final static MethodFieldOffsets EMPTY = new MethodFieldOffsets(-1, -1, -1, -1, -1);
    public final int top;
    public final int left;
    public final int bottom;
    public final int right;
    public final int sdkLevel;

    public MethodFieldOffsets(int top, int left, int bottom, int right, int sdkLevel) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        this.sdkLevel = sdkLevel;
    }

    /**
     * Finds four fields by the names in STRINGS, searching superclasses, then calls getter with
     * each Field as its receiver and unboxes the Integer result. The bottom field uses STRINGS[3]
     * and the right field uses STRINGS[2].
     */
    public static MethodFieldOffsets readFrom(Class<?> clazz, Method getter, int sdkLevel) {
        try {
            // mode is read before the lookups; if it is nonzero, Log2.debugFlag is incremented
            // once the result is built.
            int mode = MethodListener.mode;
            Field f_top = MethodLookup.findField(clazz, STRINGS[0]);
            Field f_left = MethodLookup.findField(clazz, STRINGS[1]);
            Field f_bottom = MethodLookup.findField(clazz, STRINGS[3]);
            Field f_right = MethodLookup.findField(clazz, STRINGS[2]);

            int top = (Integer) getter.invoke(f_top);
            int left = (Integer) getter.invoke(f_left);
            int bottom = (Integer) getter.invoke(f_bottom);
            int right = (Integer) getter.invoke(f_right);

            MethodFieldOffsets result = new MethodFieldOffsets(top, left, bottom, right, sdkLevel);
            if (mode != 0) {
                Log2.debugFlag++;
            }
            return result;
        } catch (Throwable error) {
            // Any failure, checked or not, is rethrown as the original throwable, without
            // wrapping.
            throw sneakyThrow(error);
        }
    }

    /**
     * The offsets stay -1 but the SDK level is real, unlike EMPTY.
     */
    public static MethodFieldOffsets of(int sdkLevel) {
        return new MethodFieldOffsets(-1, -1, -1, -1, sdkLevel);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final String[] STRINGS;
    static {
        String[] strings = new String[4];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        STRINGS = strings;
    }

    // Reverses the XOR applied to the string literals.
    private static String decode(String encoded) {
        // Each char is XORed with a key chosen by its position modulo 5, so applying the routine
        // twice restores the input; intern lets equal results share one instance.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 15;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 59;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

}
