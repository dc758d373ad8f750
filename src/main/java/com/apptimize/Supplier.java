package com.apptimize;

/**
 * An object that "supplies" a value on demand.
 */
public interface Supplier<E> {
    E get();
}
