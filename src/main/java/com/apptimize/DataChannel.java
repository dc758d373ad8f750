package com.apptimize;

public interface DataChannel {
    ResultCallback2 open  ();
    void           close ();
    void           write (byte[]data);
    void           flush ();
    void           append(byte[]data);
}
