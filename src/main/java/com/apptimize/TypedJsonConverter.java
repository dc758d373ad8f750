/*
 * Decodes JSON that names a type and nests the value under that name, handing the value to the
 * converter registered for it. The converter map is copied and made unmodifiable at construction,
 * so later changes to the caller's map have no effect. wrap builds the same nested shape for
 * subclasses when writing.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TypedJsonConverter<T> implements Converter<JSONObject, T>
{
	private static final String[] keys = new String[]{unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""),
			unmask("")};
	private Map<String, Converter<?, ? extends T>> converters;

	// Reverses the XOR masking applied to the string constants
	private static String unmask(final String masked)
	{
		final char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0:
					mask = 85;
					break;
				case 1:
					mask = 93;
					break;
				case 2:
					mask = 120;
					break;
				case 3:
					mask = 87;
					break;
				default:
					mask = 83;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	@SuppressWarnings("unchecked")
	private <S> T convert(final Converter<S, ? extends T> converter, Object obj) throws JSONException
	{
		final Class<S> clazz = converter.getSourceClass();
		try
		{
			if (!clazz.isInstance(obj))
			{
				throw new JSONException(keys[4] + clazz + keys[5] + obj);
			}
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}
		return converter.deserialize(
				clazz.cast(obj));
	}

	/**
	 * E.g. key "color" and value 5 give an object with keys[3] set to "color" and "color" mapped
	 * to an object holding 5 under keys[2].
	 */
	protected JSONObject wrap(final String key, final Object value) throws JSONException
	{
		final JSONObject out = new JSONObject();
		out.put(keys[3], key);
		final JSONObject classAndValue = new JSONObject();
		classAndValue.put(keys[2], value);
		out.put(key, classAndValue);
		return out;
	}

	/**
	 * An empty map is rejected because getTargetClass reads the first entry.
	 */
	protected TypedJsonConverter(Map<String, Converter<?, ? extends T>> converters)
	{
		if (converters.size() == 0)
		{
			throw new IllegalArgumentException(keys[6]);
		}

		this.converters = Collections.unmodifiableMap(new HashMap<String, Converter<?, ? extends T>>(
				converters));
	}

	@Override
	public T deserialize(final JSONObject in) throws JSONException
	{
		// The type name selects both the nested object and the converter; an unregistered name
		// passes null to convert, which then fails with NullPointerException.
		final String typeName = in.getString(keys[1]);
		Object val = in.getJSONObject(typeName).get(keys[0]);
		return convert(converters.get(typeName), val);
	}

	@Override
	public Class<JSONObject> getSourceClass()
	{
		return JSONObject.class;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends T> getTargetClass()
	{
		// Reports the target class of the first converter in iteration order; the constructor
		// guarantees one exists.
		return (Class<? extends T>) converters.entrySet().iterator().next().getValue().getTargetClass();
	}
}
