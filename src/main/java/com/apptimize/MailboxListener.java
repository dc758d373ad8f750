/*
 * Adapter from Mailbox to EventUploader: each message goes to handleMessage together with the
 * uploader's own config.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Hands a message from a Mailbox to its EventUploader as if it came over the live channel.
 */
public class MailboxListener {
    final EventUploader uploader;

    MailboxListener(EventUploader uploader) {
        this.uploader = uploader;
    }

    public void onMessage(JSONObject msg) {
        uploader.handleMessage(msg, uploader.config);
    }
}
