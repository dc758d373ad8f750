/*
 * One abstract step that turns a stored string into a T.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * Turns a stored property string back into its value.
 */
abstract class PropertyConverter<T> {
    abstract T get(String value) throws JSONException;
}
