/*
 * Contract for a source that can be refreshed and exposes settings records and a session event
 * sink.
 */
package com.apptimize;

public interface ConfigSource {
    void refresh();

    JsonRecordSource getSettings();

    EventSink getSession();
}
