/*
 * Interface for a byte channel that is opened, written or appended to, flushed and closed.
 */
package com.apptimize;

public interface DataChannel {
    ChannelListener open  ();
    void           close ();
    void           write (byte[]data);
    void           flush ();
    void           append(byte[]data);
}
