/*
 * Describes a view property. A scope converts values to and from JSON, and a ReflectiveAccessor
 * reads and sets them on views of its value class. read and write check the view's class first and
 * throw ExemptResolveException on a mismatch. bind only stores a method, which getBoundMethod
 * returns.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named view property: its value type (scope), the accessor on its host view class, and the setter
 * bound to it when hooked. Values are read and written in their JSON form.
 */
class ResolverKey<S, T, V> {
    // the keys of a property's record in the view dump, blank like the dump's others
    private static final String NAME_KEY = "";
    private static final String VALUE_KEY = "";

    private final String name;
    private final ResolverType type;
    private final TypeSpec<S> scope;
    private final ReflectiveAccessor<T, V> host;
    private Method boundMethod;

    private ResolverKey(String name, ResolverType type, TypeSpec<S> scope, ReflectiveAccessor<T, V> host) {
        this.name = name;
        this.type = type;
        this.scope = scope;
        this.host = host;
    }

    /**
     * A static factory, so that the type arguments are inferred from the arguments.
     */
    static <S, T, V> ResolverKey<S, T, V> create(String name, ResolverType type, TypeSpec<S> scope, ReflectiveAccessor<T, V> host) {
        return new ResolverKey<>(name, type, scope, host);
    }

    String getName() {
        return name;
    }

    ResolverType getType() {
        return type;
    }

    TypeSpec<S> getScope() {
        return scope;
    }

    ReflectiveAccessor<T, V> getHost() {
        return host;
    }

    void bind(Method method) {
        this.boundMethod = method;
    }

    Method getBoundMethod() {
        return boundMethod;
    }

    private V cast(View view) {
        // A view not of the host's class fails here, before any accessor is called.
        if (!host.getValueClass().isInstance(view)) {
            throw new ExemptResolveException(describe());
        }
        return host.getValueClass().cast(view);
    }

    /** The property's value on the view, in JSON form. */
    Object read(View view) throws JSONException {
        return scope.toJson(host.getValue(cast(view)));
    }

    @SuppressWarnings("unchecked")
    void write(View view, Object json) {
        try {
            host.setValue(cast(view), (T) scope.fromJson(json));
        } catch (JSONException e) {
            // Only JSONException is wrapped, with the class-and-property name as its message;
            // other failures from the accessor pass through unchanged.
            throw new ResolveException(describe(), e);
        }
    }

    /** The property's record for the view dump. */
    JSONObject resolve(View view) throws JSONException {
        JSONObject record = new JSONObject();
        record.put(NAME_KEY, name);
        record.put(VALUE_KEY, read(view));
        return record;
    }

    String describe() {
        // Example: host class android.widget.TextView and name "text" give
        // "android.widget.TextView.text".
        return host.getValueClass().getName() + '.' + name;
    }
}
