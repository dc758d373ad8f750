/*
 * Maps values of type T to a stored form S and back; either direction may throw JSONException.
 */
package com.apptimize;

import org.json.JSONException;

public interface Converter<S, T>
{
    S serialize(T source) throws JSONException;

    T deserialize(S value) throws JSONException;

    Class<S> getSourceClass();

    Class<? extends T> getTargetClass();
}
