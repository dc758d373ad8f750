/*
 * Each factory builds the variable with its type's simple name as the type string and passes it to
 * VariableFetchTask, returning whatever that task gives back. value() reads the current value
 * through Apptimize.getVariableValue. The fields are final and visible within the package.
 */
package com.apptimize;

/**
 * A dynamic variable declared by the app: its name, its type and the value it has when no experiment sets it.
 */
public class ApptimizeVar<T> {
    final String name;
    final T defaultValue;
    final String type;
    final String nestedType;

    ApptimizeVar(String name, T defaultValue, String type, String nestedType) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.type = type;
        this.nestedType = nestedType;
    }

    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        // The type string is the class's simple name: "String" here and "Integer" in
        // createInteger.
        return new VariableFetchTask(new ApptimizeVar<String>(name, defaultValue, String.class.getSimpleName(), null)).get();
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return new VariableFetchTask(new ApptimizeVar<Integer>(name, defaultValue, Integer.class.getSimpleName(), null)).get();
    }

    public String getName() {
        return name;
    }

    public T value() {
        // The lookup starts from VariableAccessor's default, which stays the result when the
        // serialized lookup leaves it unset.
        return Apptimize.getVariableValue(this, null);
    }
}
