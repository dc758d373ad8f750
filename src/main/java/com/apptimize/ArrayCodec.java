/*
 * Converts between a list of drawable holders and a JSON array, passing each element to the
 * DrawableConverter given at construction. Element order is kept in both directions, and an empty
 * array gives an empty list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A list of drawables (layers, frames) as a JSON array of their codec's objects.
 */
class ArrayCodec implements TypedCodec<JSONArray> {
    private final DrawableConverter elements;

    ArrayCodec(DrawableConverter elements) {
        this.elements = elements;
    }

    @Override
    public JSONArray serialize(Object source) throws JSONException {
        JSONArray json = new JSONArray();
        // The source must be a List of DrawableHolder; anything else fails with
        // ClassCastException.
        for (Object element : (List<?>) source) {
            json.put(elements.serialize((DrawableHolder) element));
        }
        return json;
    }

    @Override
    public Object deserialize(JSONArray value) throws JSONException {
        List<DrawableHolder> list = new ArrayList<>();
        for (int i = 0; i < value.length(); i++) {
            // Every element must be a JSON object, or getJSONObject throws JSONException.
            list.add(elements.deserialize(value.getJSONObject(i)));
        }
        return list;
    }

    @Override
    public Class<JSONArray> getSourceClass() {
        return JSONArray.class;
    }

    @Override
    public Class<?> getTargetClass() {
        return List.class;
    }
}
