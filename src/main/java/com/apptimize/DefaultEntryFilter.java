/*
 * An EntryFilter that accepts every attribute entry, so nothing is dropped.
 */
package com.apptimize;

import java.util.Map;

/**
 * Keeps every entry.
 */
class DefaultEntryFilter implements EntryFilter {
    @Override
    public boolean accept(Map.Entry<String, Object> entry) {
        return true;
    }
}
