/*
 * Declares what a network request reports back: raw messages, cancellation, retry, completion, a
 * parsed response tied to its builder, and received JSON results with their connection, plus an
 * isFinished query.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

interface ApiCallback {
    void onMessage(String str);

    void onCancel();

    boolean isFinished();

    void onComplete();

    void onRetry();

    void onResponse(BaseBuilder<?, ?> baseBuilder, ResponseData responseData);

    void onResultsReceived(List<JSONObject> list, HttpURLConnection httpURLConnection);
}
