/*
 * Reads a whole file as UTF-8 text and puts it, together with the file's last-modified time, into
 * the shared reference. Unless readOnly is set, the file is deleted afterwards.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Opens a store file in the app's files directory: its time and its text become a Timestamped. Unless read
 * only, opening a store uses it up (the file is deleted once read). No file, no store.
 */
class StoreOpenTask implements Runnable {
    final Context appContext;
    final String name;
    final AtomicReference<Timestamped> ref;
    final boolean readOnly;

    StoreOpenTask(Context appContext, String name, AtomicReference<Timestamped> ref, boolean readOnly) {
        this.appContext = appContext;
        this.name = name;
        this.ref = ref;
        this.readOnly = readOnly;
    }

    @Override
    public void run() {
        File file = FileUtils.getFile(appContext, name);
        // A missing file, or a directory with that name, leaves the reference untouched and
        // deletes nothing.
        if (!file.isFile()) {
            return;
        }
        try {
            InputStream in = new FileInputStream(file);
            String label;
            try {
                label = new String(CryptoUtils.readAll(in), "UTF-8");
            } finally {
                in.close();
            }
            // The reference is set only after a full read; the third argument is null.
            ref.set(new Timestamped(new Date(file.lastModified()), label, null));
        } catch (IOException e) {
            Log2.warning(FileUtils.TAG, name, e);
        } finally {
            // This runs even when the read fails, so a file that can't be read is still removed
            // unless readOnly is set.
            if (!readOnly) {
                file.delete();
            }
        }
    }
}
