/*
 * Each history entry is a map from field names to values.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * Gives the history of past events that targeting may look at.
 */
public interface HistoryProvider {
    List<Map<String, Object>> getHistory();
}
