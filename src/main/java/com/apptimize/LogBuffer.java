/*
 * Formats each entry as level/tag: text, with any stack trace on the following lines, and stores
 * it in one shared 100-entry ring buffer.
 */
package com.apptimize;

/**
 * Keeps the most recent log lines in memory so that they can be read back after the fact.
 */
class LogBuffer {
    private static final RingBuffer<String> lines = new RingBuffer<String>(100);

    static void append(String level, String tag, String text, Throwable throwable) {
        // For example, level W, tag Net and text timeout give W/Net: timeout.
        String line = level + '/' + tag + ": " + text;
        if (throwable != null) {
            line = line + '\n' + android.util.Log.getStackTraceString(throwable);
        }
        lines.add(line);
    }
}
