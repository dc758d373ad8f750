/*
 * Interface for a lookup that returns an Object for a given string name.
 */
package com.apptimize;

public interface ValueProvider {
    Object get(String name);
}
