/*
 * Stores attribute values under keys qualified by a scope prefix, in a map that is replaced rather
 * than changed in place. Each write copies the current map, edits the copy and publishes it as an
 * unmodifiable map through the volatile field. Writers are synchronized, so concurrent merges and
 * removals don't lose each other's updates. getUnqualifiedValues and filter read the field without
 * locking and iterate one snapshot. qualifyKey adds a scope's prefix, and a null from
 * AttributeScope.getUnqualifiedKey is treated as a key outside that scope.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Manages a synchronized collection of attributes
 */
public class AttributeBag
{
	private static String qualifyKey(AttributeScope scope, String keyUnqualified)
	{
		// For example, a prefix "p." with the key "age" gives "p.age".
		return scope.getPrefix() + keyUnqualified;
	}

	/**
	 * Returns true only if some key was added, removed or given an unequal value; a null value
	 * means delete the key.
	 */
	synchronized boolean mergeValues(AttributeScope scope, final Map<String, Object> values)
	{
		boolean changed = false;
		// Qualify the keys to the scope
		final Map<String, Object> mergedValues = new HashMap<String, Object>(this.values);
		for (final Map.Entry<String, Object> entry : values.entrySet())
		{
			final String qualifiedKey = qualifyKey(scope, entry.getKey());
			final Object value = entry.getValue();
			if (value == null)
			{
				// remove returns null for an absent key, so deleting a missing key does not count
				// as a change.
				changed |= (mergedValues.remove(qualifiedKey) != null);
			}
			else
			{
				final Object prev = mergedValues.put(qualifiedKey, value);

				// Numbers go through CommonUtils.numbersEqual instead of equals, since equals is
				// false across boxed types such as Integer 5 and Long 5.
				if (value instanceof Number && prev instanceof Number)
				{
					changed |= !CommonUtils.numbersEqual((Number) value, (Number) prev);
				}
				else
				{
					// prev is null for a new key and equals(null) is false, so adding a key counts
					// as a change.
					changed |= !value.equals(prev);
				}
			}
		}
		// The snapshot is published only after every entry is applied, so readers never see a
		// half-merged map.
		this.values = Collections.unmodifiableMap(mergedValues);
		return changed;
	}

	synchronized Object getValue(AttributeScope scope, final String keyUnqualified)
	{
		final String keyQualified = qualifyKey(scope, keyUnqualified);
		return values.get(keyQualified);
	}

	synchronized void removeQualified(AttributeScope scope)
	{
		final Map<String, Object> newValues = new HashMap<String, Object>(this.values);
		// Iterates the old snapshot while removing from the copy, so nothing is modified during
		// iteration.
		for (final String keyQualified : values.keySet())
		{
			final String keyUnqualified = scope.getUnqualifiedKey(keyQualified);
			if (keyUnqualified != null)
			{
				newValues.remove(keyQualified);
			}
		}

		this.values = Collections.unmodifiableMap(newValues);
	}

	/**
	 * Not synchronized: it reads the volatile field once and builds the result from that snapshot,
	 * keyed without the prefix.
	 */
	public Map<String, Object> getUnqualifiedValues(AttributeScope scope)
	{
		final Map<String, Object> unqualifiedValues = new HashMap<String, Object>();
		for (final Map.Entry<String, Object> entry : values.entrySet())
		{
			final String unqualifiedKey = scope.getUnqualifiedKey(entry.getKey());
			if (unqualifiedKey != null)
			{
				unqualifiedValues.put(unqualifiedKey, entry.getValue());
			}
		}

		return Collections.unmodifiableMap(unqualifiedValues);
	}

	private volatile Map<String, Object> values;

	public static EntryFilter createFilter()
	{
		return new DefaultEntryFilter();
	}

	public Map<String, Object> filter(EntryFilter filter)
	{
		final Map<String, Object> rv = new HashMap<String, Object>();
		for (final Map.Entry<String, Object> entry : values.entrySet())
		{
			if (filter.accept(entry))
			{
				rv.put(entry.getKey(), entry.getValue());
			}
		}
		return Collections.unmodifiableMap(rv);
	}

	AttributeBag()
	{
		this.values = Collections.emptyMap();
	}

	private AttributeBag(final Map<String, Object> values)
	{
		this.values = Collections.unmodifiableMap(new HashMap<String, Object>(values));
	}

	/**
	 * Returns the snapshot itself; it is unmodifiable, and later writes replace the field rather
	 * than alter this map.
	 */
	synchronized Map<String, Object> getValues()
	{
		return values;
	}

	synchronized JSONObject toJson()
	{
		return new JSONObject(values);
	}

	/**
	 * Every JSON key is taken as unqualified and prefixed with the default scope, whereas fromJson
	 * keeps keys as given.
	 */
	static AttributeBag fromJsonQualified(final JSONObject jsonObject)
	{
		final Map<String, Object> values = JsonUtils.toObjectMap(jsonObject);
		final Map<String, Object> qualifiedValues = new HashMap<String, Object>();
		for (final Map.Entry<String, Object> entry : values.entrySet())
		{
			qualifiedValues.put(qualifyKey(AttributeScope.DEFAULT_SCOPE, entry.getKey()), entry.getValue());
		}

		return new AttributeBag(
				qualifiedValues);
	}

	static AttributeBag fromJson(final JSONObject jsonObject)
	{
		final Map<String, Object> values = JsonUtils.toObjectMap(jsonObject);
		return new AttributeBag(values);
	}
}
