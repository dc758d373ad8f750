/*
 * Links a channel to its EventUploader. The channel's target is the uploader's environment key,
 * and each incoming JSON message goes to handleMessage along with the uploader's config.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Hands each message the live channel reads to its EventUploader, and gives the channel its address.
 */
class DispatcherCallback {
    final EventUploader uploader;

    DispatcherCallback(EventUploader uploader) {
        this.uploader = uploader;
    }

    String getTarget() {
        return uploader.environmentKey;
    }

    void onMessage(JSONObject msg) {
        uploader.handleMessage(msg, uploader.config);
    }
}
