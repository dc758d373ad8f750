/*
 * A VariantValue of the given type, built with a null value and the flag set to true.
 */
package com.apptimize;

/**
 * The value of a key whose experiment the user is not enrolled in: the caller's default.
 */
class DefaultVariation extends VariantValue {
    DefaultVariation(String type) {
        super(type, null, true);
    }
}
