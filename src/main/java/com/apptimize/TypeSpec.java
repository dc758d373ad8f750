/*
 * Pairs a class with an optional converter; toJson and fromJson go through the converter when
 * there is one, and otherwise pass values through with light normalising.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * The type of a property's values and how they are put in JSON: through a converter, or as they are
 * (numbers, booleans, text).
 */
class TypeSpec<S> {
    private final Class<S> type;
    private final Converter<Object, S> converter;

    private TypeSpec(Class<S> type, Converter<Object, S> converter) {
        this.type = type;
        this.converter = converter;
    }

    static <S> TypeSpec<S> of(Class<S> type) {
        return new TypeSpec<>(type, null);
    }

    @SuppressWarnings("unchecked")
    static <S> TypeSpec<S> of(Class<S> type, Converter<?, S> converter) {
        return new TypeSpec<>(type, (Converter<Object, S>) converter);
    }

    Class<S> getType() {
        return type;
    }

    @SuppressWarnings("unchecked")
    Object toJson(Object value) throws JSONException {
        if (value == null) {
            return org.json.JSONObject.NULL;
        }
        // Without a converter, any CharSequence such as a StringBuilder becomes a String, and
        // other values go out unchanged.
        return converter != null ? converter.serialize((S) value) : value instanceof CharSequence ? value.toString() : value;
    }

    Object fromJson(Object json) throws JSONException {
        if (converter != null) {
            return converter.deserialize(json);
        }
        // JSON numbers are converted to the declared boxed type: 3 read for Long gives 3L, and 2.5
        // read for Integer gives 2. Other number types fall through to the instance check.
        if (json instanceof Number) {
            Number n = (Number) json;
            if (type == Integer.class) return n.intValue();
            if (type == Long.class) return n.longValue();
            if (type == Float.class) return n.floatValue();
            if (type == Double.class) return n.doubleValue();
        }
        if (json == org.json.JSONObject.NULL) {
            return null;
        }
        // Anything else must already be an instance of the type, or else ResolveException names
        // the expected class.
        if (!type.isInstance(json) && !(CharSequence.class.isAssignableFrom(type) && json instanceof String)) {
            throw new ResolveException(type.getName());
        }
        return json;
    }
}
