/*
 * Acts on live-channel messages by type. Config bodies go to the remote config manager, and a
 * device-info request is answered by building and uploading device information. A failure tells
 * the state syncer that the connection was lost, while the other message types are accepted and
 * ignored.
 */
package com.apptimize;

import android.content.Context;
import android.os.Debug;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Does what the live channel's messages ask: EventUploader hands each one, by its type, to this handler.
 */
class LiveMessageHandler implements ResultCallback {
    private static final String TAG = LiveMessageHandler.class.getSimpleName();

    private final Context context;
    private final EventUploader uploader;
    private final RemoteConfigManager remoteConfig;
    private final StateSyncer syncer;

    LiveMessageHandler(Context context, EventUploader uploader, RemoteConfigManager remoteConfig, StateSyncer syncer) {
        this.context = context;
        this.uploader = uploader;
        this.remoteConfig = remoteConfig;
        this.syncer = syncer;
    }

    @Override
    public void onConfig(JSONObject body) {
        remoteConfig.applyRemoteConfig(body);
    }

    @Override
    public void onFeatures(JSONObject json) {
        // the code tells nothing of what this message does
    }

    @Override
    public void onRegistration(JSONObject body) {
        // the code tells nothing of what this message does
    }

    @Override
    public void onEvents(JSONObject body) {
        // the code tells nothing of what this message does
    }

    @Override
    public void onSettings(JSONObject body) {
        // the code tells nothing of what this message does
    }

    @Override
    public void onDeviceInfo(JSONObject body) {
        try {
            // The built info includes whether a debugger is attached at this moment.
            uploader.send(DeviceInfo.buildDeviceInfo(context, Debug.isDebuggerConnected()));
        } catch (JSONException e) {
            Log2.error(TAG, e.toString(), e);
        }
    }

    @Override
    public void onFailure() {
        syncer.onConnectionLost();
    }
}
