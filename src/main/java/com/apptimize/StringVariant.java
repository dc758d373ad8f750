/*
 * A VariantValue that also stores the name of its element type, which is set once and only read
 * afterwards.
 */
package com.apptimize;

/**
 * A variant value of a container type, naming the type of its elements.
 */
public class StringVariant extends VariantValue {
    private final String nestedType;

    public StringVariant(String type, Object value, boolean useDefault, String nestedType) {
        super(type, value, useDefault);
        this.nestedType = nestedType;
    }

    public String getNestedType() {
        return nestedType;
    }
}
