package com.apptimize;

public interface ResultCallback2 {
    void onBytes(byte[] bytes);

    void onComplete();

    void onError(String msg);

    void onException(Exception error);

    void onStatus(int responseCode, String responseMessage);
}
