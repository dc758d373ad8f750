/*
 * Of the four outcomes, only onSuccess receives a result, along with the connection it came from.
 */
package com.apptimize;

import java.net.HttpURLConnection;

/**
 * Told how a ConfigFetcher request ended: parsed answer, not modified, failed, or skipped while offline.
 */
public interface ResponseCallback<T> {
    void onSuccess(T result, HttpURLConnection connection);

    void onNotModified();

    void onFailure();

    void onSkip();
}
