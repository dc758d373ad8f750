/*
 * Parses a stored decimal string into a Long; non-numeric or null input throws
 * NumberFormatException.
 */
package com.apptimize;

class LongConverter extends PropertyConverter<Long> {
    @Override
    Long get(String value) {
        return Long.valueOf(value);
    }
}
