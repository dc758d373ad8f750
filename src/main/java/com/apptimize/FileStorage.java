/*
 * open opens the lock file for reading and writing, and then blocks until this process holds an
 * exclusive lock on it. close releases the lock, and it may also be called after a failed open.
 */
package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * Storage guard that holds a lock on a file, so that the processes of the app take turns.
 */
class FileStorage implements Storage {
    private final File lockFile;
    private RandomAccessFile file;
    private FileLock lock;

    FileStorage(File lockFile) {
        this.lockFile = lockFile;
    }

    @Override
    public void open() throws IOException {
        file = new RandomAccessFile(lockFile, "rw");
        try {
            // Blocks until no other process holds the lock. If this fails, the file is closed
            // before the exception is rethrown, so no handle is left open.
            lock = file.getChannel().lock();
        } catch (IOException e) {
            file.close();
            file = null;
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        // The finally block closes the file even if release throws.
        try {
            if (lock != null) {
                lock.release();
            }
        } finally {
            lock = null;
            if (file != null) {
                file.close();
            }
            file = null;
        }
    }
}
