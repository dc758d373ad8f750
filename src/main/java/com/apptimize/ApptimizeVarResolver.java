/*
 * Keeps every dynamic variable declared so far, grouped by name, so that declaring the same
 * variable twice yields one shared instance. All access goes through the class lock, and getAll
 * hands out copies so callers can read them without holding it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The registry of the dynamic variables that the app declared, by name
final class ApptimizeVarResolver {
    /**
     * One list per name, because a name can be declared with different types or defaults and each
     * such declaration is kept as its own entry.
     */
    private static final Map<String, List<ApptimizeVar>> registry = new HashMap<String, List<ApptimizeVar>>();

    private ApptimizeVarResolver() {
    }

    // The variable already declared with this name and type, else the given one, now registered
    @SuppressWarnings("unchecked")
    static synchronized <T> ApptimizeVar<T> resolve(ApptimizeVar<T> var) {
        List<ApptimizeVar> declared = registry.get(var.name);
        if (declared == null) {
            declared = new ArrayList<ApptimizeVar>();
            registry.put(var.name, declared);
        }
        for (ApptimizeVar known : declared) {
            // For example, declaring "color" twice with the same type and default "red" returns
            // the first instance both times, while one with default "blue" matches neither and is
            // appended.
            if (known.type.equals(var.type) && (known.defaultValue == null ? var.defaultValue == null : known.defaultValue.equals(var.defaultValue))) {
                return known;
            }
        }
        declared.add(var);
        return var;
    }

    static synchronized Map<String, List<ApptimizeVar>> getAll() {
        Map<String, List<ApptimizeVar>> copy = new HashMap<String, List<ApptimizeVar>>();
        for (Map.Entry<String, List<ApptimizeVar>> entry : registry.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<ApptimizeVar>(entry.getValue()));
        }
        return copy;
    }
}
