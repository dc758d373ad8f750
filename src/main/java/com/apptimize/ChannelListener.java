/*
 * Callbacks for a channel: bytes as they arrive, completion, errors and the response status.
 */
package com.apptimize;

public interface ChannelListener {
    void onBytes(byte[] bytes);

    void onComplete();

    void onError(String msg);

    void onException(Exception error);

    void onStatus(int responseCode, String responseMessage);
}
