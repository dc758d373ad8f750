package com.apptimize;

import java.util.Map;

class ForwardingListener implements ResultListener {
    final EventUploader uploader;

    private ForwardingListener(EventUploader eventUploader) {
        this.uploader = eventUploader;
    }

    @Override // com.apptimize.ResultListener
    public void onElapsed(long j) {
        this.uploader.sendElapsed(j);
    }

    @Override // com.apptimize.ResultListener
    public void onEvent(String str, EventType eventType, Map<String, Object> map) {
        this.uploader.sendEvent(str, eventType, map);
    }

    ForwardingListener(EventUploader eventUploader, ResultSource resultSource) {
        this(eventUploader);
    }
}
