/*
 * Response callback for a config request that keeps the HttpURLConnection from a successful
 * response in a shared AtomicReference, so the caller can read it after the request finishes.
 * Not-modified and skipped outcomes do nothing, and a failure only logs under ConfigFetcher's tag.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

class ConnectionCaptureCallback implements ResponseCallback<String> {

    /**
     * Untyped reference the caller supplies; only onSuccess writes it, so after any other outcome
     * it still holds its earlier value.
     */
    final AtomicReference successHttpUrlConnection;
    final ConfigFetcher configFetcher;
    private static final String LOG_MESSAGE = decode("");

    ConnectionCaptureCallback(ConfigFetcher configFetcher, AtomicReference successHttpUrlConnection) {
        this.configFetcher = configFetcher;
        this.successHttpUrlConnection = successHttpUrlConnection;
    }

    // Strings are stored XOR-masked and unmasked when the class loads
    private static String decode(String encoded) {
        // Same positional five-mask XOR scheme as the other classes, with this class's own mask
        // cycle.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 126;
                    break;
                case 1:
                    mask = 21;
                    break;
                case 2:
                    mask = 31;
                    break;
                case 3:
                    mask = 126;
                    break;
                default:
                    mask = 35;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public void onSuccess(String response, HttpURLConnection connection) {
        successHttpUrlConnection.set(connection);
    }

    @Override
    public void onNotModified() {
    }

    @Override
    public void onSkip() {
    }

    @Override
    public void onFailure() {
        Log2.info(ConfigFetcher.TAG, LOG_MESSAGE);
    }
}
