/*
 * Holds one key constant; the private constructor keeps the class from being instantiated.
 */
package com.apptimize;

// Keys of the values that the library keeps in its scopes
final class ResultKeys {
    static final String VALUE = "";

    private ResultKeys() {
    }
}
