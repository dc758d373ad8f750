/*
 * Finds methods by walking up a class's superclasses, and gives short or full class names for
 * messages.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Looks up classes' methods and names them for diagnostics.
 */
class ClassNames {
    /** The method of the given name and parameter types declared by the class or the nearest superclass. */
    static Method find(Class<?> cls, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                // getDeclaredMethod also finds non-public methods; the nearest class that declares
                // the method wins, and interfaces are not searched.
                return c.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        // Reached only when no class up to the root declares the method.
        throw new NoSuchMethodException(cls.getName() + '.' + name);
    }

    static String nameOf(Class<?> cls) {
        return cls.getSimpleName();
    }

    static String reportOf(Class<?> cls) {
        // The full binary name, including the package and '$' for nested classes.
        return cls.getName();
    }
}
