/*
 * Holds queued runnables in context, keyed by batch number, together with a static enabled switch.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runnables queued by batch number, drained by BatchDrainTask.
 */
class BatchScheduler {
    static boolean enabled;
    final Map<Integer, List<Runnable>> context = new HashMap<Integer, List<Runnable>>();
}
