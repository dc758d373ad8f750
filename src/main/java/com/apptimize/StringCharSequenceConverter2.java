package com.apptimize;

public class StringCharSequenceConverter2 implements Converter<String, CharSequence> {

    @Override
    public String toStringValue(CharSequence value) {
        return value.toString();
    }

    @Override
    public CharSequence toCharSequence(String value) {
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
