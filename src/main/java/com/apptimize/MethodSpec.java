/*
 * Reads and writes one view property by reflection. setValue calls the public setter that takes
 * exactly valueType, and getValue finds the matching getter. Reflective failures become
 * ResolveException.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A view property reached through its setter (set...) and the matching getter (get... or is...).
 */
class MethodSpec implements ReflectiveAccessor<Object, View> {
    private final Class<? extends View> host;
    private final Class<?> valueType;
    private final String setterName;

    private MethodSpec(Class<? extends View> host, Class<?> valueType, String setterName) {
        this.host = host;
        this.valueType = valueType;
        this.setterName = setterName;
    }

    static MethodSpec of(Class<? extends View> host, Class<?> valueType, String setterName) {
        return new MethodSpec(host, valueType, setterName);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<View> getValueClass() {
        // Returns host cast to Class<View>, the view class that owns the property.
        return (Class<View>) host;
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        // getMethod needs an exact parameter type, so a setter taking int is not found when
        // valueType is Integer.class.
        return host.getMethod(setterName, valueType);
    }

    private Method getter() throws NoSuchMethodException {
        // For setEnabled, the property is Enabled, tried as getEnabled and then as isEnabled; a
        // name without the set prefix is used whole.
        String property = setterName.startsWith("set") ? setterName.substring(3) : setterName;
        try {
            return host.getMethod("get" + property);
        } catch (NoSuchMethodException e) {
            return host.getMethod("is" + property);
        }
    }

    @Override
    public Object getValue(View view) {
        try {
            // The getter is looked up again on every call.
            return getter().invoke(view);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new ResolveException(setterName, e);
        }
    }

    @Override
    public void setValue(View view, Object value) {
        try {
            getMethod().invoke(view, value);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
            throw new ResolveException(setterName, e);
        }
    }
}
