package com.apptimize;

import java.util.HashMap;

/**
 * The details of an ANR report: its kind and the dump of the app's threads.
 */
class ReportTask extends HashMap<String, Object> {
    final PollThread pollThread;

    ReportTask(PollThread pollThread, String type, String dump) {
        this.pollThread = pollThread;
        put("type", type);
        put("threads", dump);
    }
}
