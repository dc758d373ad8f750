/*
 * A map holding the failing property's key, taken from the binding's handler, and the exception's
 * text; the store is kept as a field beside the map, not in it.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * Error report payload: the property that could not be saved and why.
 */
class PropertySaveError extends HashMap<String, Object> {
    final PropertyStore store;

    PropertySaveError(PropertyStore store, PropertyBinding<?> binding, Exception e) {
        this.store = store;
        put("key", PropertyBinding.getHandler(binding).getKey());
        put("error", String.valueOf(e));
    }
}
