/*
 * Passes tracking callbacks straight to an EventUploader: an enrollment becomes sendEnrollment
 * with the experiment id, and an event becomes sendEvent with its name, type and properties
 * unchanged.
 */
package com.apptimize;

import java.util.Map;

class ForwardingListener implements TrackingListener {
    final EventUploader uploader;

    ForwardingListener(EventUploader eventUploader) {
        this.uploader = eventUploader;
    }

    /**
     * The experiment id is forwarded as is, with no check or lookup in between.
     */
    @Override // com.apptimize.TrackingListener
    public void onEnrolled(long experimentId) {
        this.uploader.sendEnrollment(experimentId);
    }

    @Override // com.apptimize.TrackingListener
    public void onEvent(String eventName, EventType eventType, Map<String, Object> properties) {
        this.uploader.sendEvent(eventName, eventType, properties);
    }

    ForwardingListener(EventUploader eventUploader, ResultSource resultSource) {
        this(eventUploader);
    }
}
