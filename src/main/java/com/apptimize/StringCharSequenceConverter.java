/*
 * Converts between CharSequence values and their String form: serialize maps null to an empty
 * string and anything else to toString, while deserialize returns the string as is. A null
 * serialized and read back therefore yields "", not null.
 */
package com.apptimize;

public class StringCharSequenceConverter implements Converter<String, CharSequence> {
    @Override // com.apptimize.Converter
    public String serialize(CharSequence charSequence) {
        return charSequence == null ? "" : charSequence.toString();
    }

    @Override // com.apptimize.Converter
    public CharSequence deserialize(String str) {
        return str;
    }

    @Override // com.apptimize.Converter
    public Class<String> getSourceClass() {
        return String.class;
    }

    @Override // com.apptimize.Converter
    public Class<CharSequence> getTargetClass() {
        return CharSequence.class;
    }
}
