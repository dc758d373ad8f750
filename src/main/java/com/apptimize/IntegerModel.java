/*
 * Immutable pair of a name and a value; the value is a boxed Integer and can be null.
 */
package com.apptimize;

/**
 * An integer variable's value with the name it is kept under.
 */
public class IntegerModel {
    private final String name;
    private final Integer value;

    public IntegerModel(String name, Integer value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Integer getValue() {
        return value;
    }
}
