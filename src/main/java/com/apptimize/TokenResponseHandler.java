/*
 * Feeds the outcome of the token request into the owning task's checkPassed flag: a success with a
 * parsed body sets it true, while a null body or a failure sets it false.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Takes the server's answer to a token check: only a readable answer with status 200 passes it.
 */
class TokenResponseHandler implements ResponseCallback<JSONObject> {
    final TokenRequestTask task;

    TokenResponseHandler(TokenRequestTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(JSONObject result, HttpURLConnection connection) {
        task.task.checkPassed.set(result != null);
    }

    /**
     * A not-modified or skipped answer leaves the flag as it was.
     */
    @Override
    public void onNotModified() {
    }

    @Override
    public void onFailure() {
        task.task.checkPassed.set(false);
    }

    @Override
    public void onSkip() {
    }
}
