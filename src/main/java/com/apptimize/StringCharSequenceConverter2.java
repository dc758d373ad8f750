/*
 * Converts between String and CharSequence: serialize calls toString on the value, and deserialize
 * returns the same String object, which already is a CharSequence.
 */
package com.apptimize;

public class StringCharSequenceConverter2 implements Converter<String, CharSequence> {

    @Override
    public String serialize(CharSequence value) {
        return value.toString();
    }

    @Override
    public CharSequence deserialize(String value) {
        return value;
    }

    @Override
    public Class<String> getSourceClass() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getTargetClass() {
        return CharSequence.class;
    }
}
