/*
 * Converts between JSON and a StateListDescriptor whose entries pair an int state set with a
 * drawable. serialize writes each state set as an int array beside that entry's drawable, encoded
 * by a DrawableConverter built from the given BitmapCache. deserialize rebuilds a
 * StateListDrawable from such entries and keeps flagged entries aside as excluded states instead
 * of adding them. JSON keys and the error message come from the names table.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateListDrawableConverter implements Converter<JSONObject, StateListDescriptor>
{
	/**
	 * Each use reads a fixed slot: serialize uses 0 to 2 with 3 as the error message, deserialize
	 * uses 4 to 6 and 8, so reordering changes the JSON format.
	 */
	private static final String names[] = {unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""),
			unmask(""), unmask(""), unmask("")};

	private DrawableConverter selectorConverter;
	private static final String TAG = StateListDrawableConverter.class.getSimpleName();

	public StateListDrawableConverter(final BitmapCache bmc)
	{
		this.selectorConverter = DrawableConverter.create(bmc);
	}

	/**
	 * Shared codec for drawable arrays, built on DrawableConverter.DEFAULT rather than an
	 * instance's cache-backed converter.
	 */
	public static TypedCodec<JSONArray> arrayConverter = new ArrayCodec(DrawableConverter.DEFAULT);

	// Reverses the XOR masking applied to the string constants
	private static String unmask(final String masked)
	{
		// Same per-index XOR as elsewhere, cycling five values; e.g. index 6 uses 55.
		final char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0:
					mask = 27;
					break;
				case 1:
					mask = 55;
					break;
				case 2:
					mask = 78;
					break;
				case 3:
					mask = 37;
					break;
				default:
					mask = 88;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	@Override
	public JSONObject serialize(final StateListDescriptor selector) throws JSONException
	{

		JSONArray statesArray = new JSONArray();
		// A runtime failure while reading the selector or converting a drawable surfaces as a
		// ResolveException carrying names[3].
		try
		{
			for (int i = 0,
				 len = selector.getStateCount();
				 i < len; i++)
			{
				// State set and drawable share index i; e.g. states [1, -2] become one object
				// holding the array [1, -2] and the drawable's JSON.
				final int[] states = selector.getStateSet(i);
				final Drawable d = selector.getDrawable(i);
				final JSONArray stateArray = new JSONArray();
				for (final int s : states)
				{
					stateArray.put(s);
				}
				final JSONObject stateObject = new JSONObject();
				stateObject.put(names[2], stateArray);
				stateObject.put(names[1], selectorConverter.serialize(
						DrawableHolder.of(d)));
				statesArray.put(stateObject);
			}
		}
		catch (ApptimizeRuntimeException e)
		{
			throw new ResolveException(names[3]);
		}
		final JSONObject selectorObject = new JSONObject();
		selectorObject.put(names[0], statesArray);
		return selectorObject;
	}

	@Override
	public StateListDescriptor deserialize(final JSONObject selectorObject) throws JSONException
	{
		final JSONArray statesArray = selectorObject.getJSONArray(names[4]);
		final StateListDrawable stateDrawable = new StateListDrawable();
		final List<int[]> excludedStates = new ArrayList<int[]>();
		for (int i = 0; i < statesArray.length(); i++)
		{
			final JSONObject stateObject = statesArray.getJSONObject(i);

			final JSONArray stateArray = stateObject.getJSONArray(names[8]);

			// The unwrapped array is cast to List and each element to Number, so non-numeric
			// entries throw ClassCastException; intValue truncates fractions.
			final List stateValues = (List) JsonUtils.unwrap(stateArray);
			final int[] theseStates = new int[stateValues.size()];
			for (int k = 0; k < stateValues.size(); k++)
			{
				theseStates[k] = ((Number) stateValues.get(k)).intValue();
			}
			// A missing flag means not excluded; excluded state sets stay in the descriptor but
			// are never added to the drawable.
			final boolean isExcluded = stateObject.has(names[6]) && stateObject.getBoolean(names[6]);
			if (isExcluded)
			{
				excludedStates.add(theseStates);
			}
			else
			{
				// The drawable is built with a null DrawableContext.
				stateDrawable.addState(theseStates, selectorConverter.deserialize(stateObject.getJSONObject(names[5])).toDrawable((DrawableContext) null));
			}
		}
		return new StateListDescriptor(null, stateDrawable, excludedStates);
	}

	@Override
	public Class<JSONObject> getSourceClass()
	{
		return JSONObject.class;
	}

	@Override
	public Class<StateListDescriptor> getTargetClass()
	{
		return StateListDescriptor.class;
	}
}
