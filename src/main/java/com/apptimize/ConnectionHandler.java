/*
 * Buffers outgoing bytes and, on each flush, opens a new HTTP connection, sends the buffer with
 * the configured headers and passes the status and body to the listener. write is append plus
 * flush. flush, append and close share the object's lock, so bytes appended during a flush wait
 * for the next one.
 */
package com.apptimize;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;

/**
 * A DataChannel over HTTP: appended bytes wait until flush() posts them to the address; the answer's status and
 * bytes go to the callback. close() closes the answer still open.
 */
class ConnectionHandler implements DataChannel {
    static final String TAG = ConnectionHandler.class.getSimpleName();

    private final URI uri;
    final ChannelListener callback;
    private final List<Pair<String, String>> headers;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    Closeable connection;

    ConnectionHandler(URI uri, ChannelListener callback, List<Pair<String, String>> headers) {
        this.uri = uri;
        this.callback = callback;
        this.headers = headers;
    }

    @Override
    public ChannelListener open() {
        return callback;
    }

    @Override
    public synchronized void close() {
        // Closes the response stream that flush last stored in connection.
        new ConnectionCloser(this).run();
    }

    @Override
    public void write(byte[] data) {
        append(data);
        flush();
    }

    @Override
    public synchronized void append(byte[] data) {
        // Appends to the buffer without sending anything.
        pending.write(data, 0, data.length);
    }

    @Override
    public synchronized void flush() {
        try {
            HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
            // Both timeouts are 15000 ms, so a stalled connect or read fails with an IOException
            // after 15 seconds.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            for (Pair<String, String> header : headers) {
                conn.setRequestProperty(header.first, header.second);
            }
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            // The buffer is emptied only after a successful write. If an IOException comes
            // earlier, the bytes stay queued for the next flush.
            pending.writeTo(out);
            out.close();
            pending.reset();
            int status = conn.getResponseCode();
            callback.onStatus(status, conn.getResponseMessage());
            // Statuses of 400 and above are read from the error stream, so a 404 body still
            // reaches onBytes.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            connection = in;
            if (in != null) {
                callback.onBytes(CryptoUtils.readAll(in));
            }
            // The stream is closed before onComplete, which fires only when no IOException
            // occurred; a failure goes to onException instead.
            close();
            callback.onComplete();
        } catch (IOException e) {
            callback.onException(e);
        }
    }
}
