/*
 * Pairs the converter and the handler of one property. Both start null and are set and read only
 * through the static helpers, which take the binding as their first argument.
 */
package com.apptimize;

class PropertyBinding<T> {
    private PropertyConverter<T> converter;
    private PropertyHandler<T> handler;

    PropertyBinding(Object marker) {
    }

    static <T> void setConverter(PropertyBinding<T> binding, PropertyConverter<T> converter) {
        binding.converter = converter;
    }

    static <T> void setHandler(PropertyBinding<T> binding, PropertyHandler<T> handler) {
        binding.handler = handler;
    }

    static <T> PropertyConverter<T> getConverter(PropertyBinding<T> binding) {
        return binding.converter;
    }

    static <T> PropertyHandler<T> getHandler(PropertyBinding<T> binding) {
        return binding.handler;
    }
}
