/*
 * Mutable holder for one String, read and written only through static accessors; setValue returns
 * the value it stored.
 */
package com.apptimize;

public class StringHolder {
    private String value;

    static String setValue(StringHolder holder, String value) {
        holder.value = value;
        return value;
    }

    static String getValue(StringHolder holder) {
        return holder.value;
    }
}
