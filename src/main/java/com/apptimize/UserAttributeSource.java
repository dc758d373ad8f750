/*
 * An interface with three reads: the whole attribute map, a key check and a single value.
 */
package com.apptimize;

import java.util.Map;

/**
 * Where targeting reads the user's attributes from.
 */
public interface UserAttributeSource {
    Map<String, Object> getAttributes();

    boolean hasKey(String key);

    Object getValue(String key);
}
