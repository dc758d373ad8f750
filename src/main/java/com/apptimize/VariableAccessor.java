/*
 * Static readers for four package fields of ApptimizeVar; the private constructor keeps the class
 * from being instantiated.
 */
package com.apptimize;

// Reads the parts of a dynamic variable
final class VariableAccessor {
    private VariableAccessor() {
    }

    static String getName(ApptimizeVar<?> var) {
        return var.name;
    }

    static Object getDefaultValue(ApptimizeVar<?> var) {
        return var.defaultValue;
    }

    static String getType(ApptimizeVar<?> var) {
        return var.type;
    }

    static String getNestedType(ApptimizeVar<?> var) {
        return var.nestedType;
    }
}
