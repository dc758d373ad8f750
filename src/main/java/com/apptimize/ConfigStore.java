/*
 * Both methods lock the store, so fetch tasks on other threads can put while callers read. A
 * second put to the same address replaces the first answer.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * The server address that ConfigFetcher checks tokens at, and the last answer read from each address
 * (what a caller falls back on when the server answers "not modified").
 */
public class ConfigStore {
    final String serviceUrl;
    private final Map<String, Object> answers = new HashMap<String, Object>();

    public ConfigStore(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    synchronized void put(String url, Object answer) {
        answers.put(url, answer);
    }

    public synchronized Object get(String url) {
        return answers.get(url);
    }
}
