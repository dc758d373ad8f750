/*
 * Reporting sink contract: string properties set or removed, experiment records and JSON event
 * lists, plus a separate commit step.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/*
 * Sink for reporting
 */
public interface EventSink extends JsonRecordSource {
    void setProperty(String key, String value);
    void removeProperty(String key);

    void commit();

    void setExperiments(List<ExperimentRecord> experiments);

    void setEvents(List<JSONObject> eventsData);
}
