/*
 * An immutable holder of a type name, a value and a flag for using the caller's default;
 * subclasses such as TestSpec add their own fields.
 */
package com.apptimize;

/**
 * The value a variant gives a dynamic variable or a code block.
 */
public class VariantValue {
    private final String type;
    private final Object value;
    private final boolean useDefault;

    public VariantValue(String type, Object value, boolean useDefault) {
        this.type = type;
        this.value = value;
        this.useDefault = useDefault;
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    /** True when the caller's default value stands for this variant. */
    public boolean useDefaultValue() {
        return useDefault;
    }
}
