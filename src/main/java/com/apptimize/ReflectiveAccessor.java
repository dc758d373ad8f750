/*
 * Gets and sets a T-typed value on V objects and exposes the reflected Method behind it.
 */
package com.apptimize;

import java.lang.reflect.Method;

public interface ReflectiveAccessor<T, V> {
    Class<V> getValueClass();
    T getValue(V obj);
    void setValue(V obj, T value);
    Method getMethod() throws NoSuchMethodException;
}
