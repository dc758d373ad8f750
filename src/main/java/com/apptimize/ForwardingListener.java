package com.apptimize;

import java.util.Map;

class ForwardingListener implements TrackingListener {
    final EventUploader uploader;

    ForwardingListener(EventUploader eventUploader) {
        this.uploader = eventUploader;
    }

    @Override // com.apptimize.TrackingListener
    public void onEnrolled(long j) {
        this.uploader.sendElapsed(j);
    }

    @Override // com.apptimize.TrackingListener
    public void onEvent(String str, EventType eventType, Map<String, Object> map) {
        this.uploader.sendEvent(str, eventType, map);
    }

    ForwardingListener(EventUploader eventUploader, ResultSource resultSource) {
        this(eventUploader);
    }
}
