/*
 * Implementations return true to keep an entry; DefaultEntryFilter keeps them all.
 */
package com.apptimize;

import java.util.Map;

/**
 * Chooses the attribute entries to keep.
 */
public interface EntryFilter {
    boolean accept(Map.Entry<String, Object> entry);
}
