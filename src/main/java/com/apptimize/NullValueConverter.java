/*
 * Maps NullValue to and from JSON: serializing always yields JSONObject.NULL, and deserializing
 * ignores its source and always returns a fresh NullValue.
 */
package com.apptimize;

import org.json.JSONObject;

public class NullValueConverter implements Converter<Object, NullValue>
{
    @Override
    public Object serialize(NullValue value)
    {
        return JSONObject.NULL;
    }

    @Override
    public NullValue deserialize(Object source)
    {
        return new NullValue();
    }

    @Override
    public Class<Object> getSourceClass()
    {
        return Object.class;
    }

    @Override
    public Class<NullValue> getTargetClass()
    {
        return NullValue.class;
    }

}
