/*
 * Finds a field by name anywhere in a class's superclass chain and makes it accessible.
 */
package com.apptimize;

import java.lang.reflect.Field;

class MethodLookup {
    /** The field declared by the class or one of its superclasses, made accessible. */
    static Field findField(Class<?> clazz, String name) throws NoSuchFieldException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            // The nearest declaration wins, so a subclass field hides a superclass field of the
            // same name; once the chain is exhausted, the name is reported as missing.
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
