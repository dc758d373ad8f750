/*
 * Is the report's map itself, filled by the constructor under the keys "type" and "threads". The
 * PollThread is held as a field, not as a map entry.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * The details of an ANR report: its kind and the dump of the app's threads.
 */
class AnrReportDetails extends HashMap<String, Object> {
    final PollThread pollThread;

    AnrReportDetails(PollThread pollThread, String type, String dump) {
        this.pollThread = pollThread;
        put("type", type);
        put("threads", dump);
    }
}
