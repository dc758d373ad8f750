/*
 * Fans each posted message out to every registered listener on the posting thread, in registration
 * order.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Passes messages that arrive by another way than the live channel to the listeners registered on it.
 */
public class Mailbox {
    /**
     * Because the list is copy-on-write, post iterates a snapshot: a listener added during a post
     * gets only later messages, and a listener added twice is called twice.
     */
    private final List<MailboxListener> listeners = new CopyOnWriteArrayList<MailboxListener>();

    public void addListener(MailboxListener listener) {
        listeners.add(listener);
    }

    public void post(JSONObject msg) {
        for (MailboxListener listener : listeners) {
            listener.onMessage(msg);
        }
    }
}
