/*
 * Process-wide preference access. init creates the single instance only once and ignores later
 * calls, and getInstance returns null until init has run. Storage begins in memory, and
 * open(Context) swaps in file storage under the app's files directory. Each synchronized getter or
 * setter wraps a reader or edit operation in a Runnable for runInTransaction, which opens storage,
 * runs it, then closes storage. Getters carry results out through an AtomicReference. An
 * IOException from storage is logged and swallowed, so callers do not see it.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Shared preferences access, with every read and write run between
 * opening and closing the current storage
 */
public class PreferenceStore {
    private static final String TAG = PreferenceStore.class.getSimpleName();

    private static PreferenceStore instance = null;

    private ApptimizeConfig config = null;

    private Storage storage;

    public static void init(ApptimizeConfig config) {
        if(instance == null) {
            instance = new PreferenceStore(config);
        }
    }

    public static PreferenceStore getInstance() {
        return instance;
    }

    private PreferenceStore(ApptimizeConfig config) {
        this.config = config;
        // Use in-memory storage to start with.
        storage = new MemoryStorage();
    }

    SharedPreferences getPrefs(Context context) {
        // MODE_MULTI_PROCESS exists only from Honeycomb on, so older releases fall back to
        // MODE_PRIVATE.
        int mode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ?  Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE;
        SharedPreferences p;

        // getSharedPreferences may read from disk, so strict mode is relaxed for the duration of the call
        StrictMode.ThreadPolicy oldThreadPolicy = StrictMode.allowThreadDiskReads();
        try {
            // The file name joins a fixed prefix with the package name.
            p = context.getSharedPreferences(strings[2] + context.getPackageName(), mode);
        } finally {
            StrictMode.setThreadPolicy(oldThreadPolicy);
        }

        return p;
    }

    public synchronized boolean getBoolean(Context c, final String key, final boolean defaultValue) {
        final Context appContext = c.getApplicationContext();
        // The reference carries the reader's result out of the Runnable. It is seeded with
        // defaultValue, which is what comes back if storage fails to open and the reader never
        // runs.
        final AtomicReference<Boolean> value = new AtomicReference<Boolean>(defaultValue);
        runInTransaction(new SharedPrefsBooleanReader(this, value, appContext, key, defaultValue));
        return value.get();
    }

    public synchronized void putBoolean(Context c, final String key, final boolean value) {
        edit(c.getApplicationContext(), new BooleanPutter(this, key,
                value));
    }

    public synchronized long getLong(Context c, final String key, final long defaultValue) {
        final Context appContext = c.getApplicationContext();
        final AtomicReference<Long> value = new AtomicReference<Long>(defaultValue);
        runInTransaction(new PrefsLongReader(this, value, appContext, key, defaultValue));
        return value.get();
    }

    public synchronized void putLong(Context c, final String key, final long value) {
        edit(c.getApplicationContext(), new LongPreferenceWriter(this, key, value));
    }

    public synchronized String getString(Context c, final String key, final String defaultValue) {
        final Context appContext = c.getApplicationContext();
        // Unlike the boolean and long getters, this reference starts null, so a failed storage
        // open returns null rather than defaultValue; defaultValue is handed only to the reader.
        final AtomicReference<String> value = new AtomicReference<String>();
        runInTransaction(new PrefsStringReader(this, value, appContext, key, defaultValue));
        return value.get();
    }

    public synchronized void putString(Context c, final String key, final String value) {
        edit(c.getApplicationContext(), new StringPutter(this, key,
                value));
    }

    /**
     * The operation runs inside a PrefsWriteTask transaction against the application context;
     * putBoolean, putLong, putString and clear all go through here.
     */
    public synchronized void edit(Context c, EditOperation editOperation) {
        final Context appContext = c.getApplicationContext();
        runInTransaction(new PrefsWriteTask(this, appContext, editOperation));
    }

    public synchronized void clear(Context c) {
        edit(c.getApplicationContext(), new ClearTask(this));
    }

    public void open(Context c) {
        StrictMode.ThreadPolicy oldThreadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // This replaces the in-memory storage for every later transaction. Disk writes are
            // allowed only around this constructor, and the previous policy is restored even if it
            // throws.
            storage = new FileStorage(new File(c.getFilesDir(), strings[0]));
        }finally {
            StrictMode.setThreadPolicy(oldThreadPolicy);
        }

    }

    private void runInTransaction(Runnable runnable) {
        // open sits outside the inner try, so close runs only after open succeeded. An IOException
        // from either is logged with a fixed message and dropped.
        try {
            storage.open();
            try {
                runnable.run();
            }finally {
                storage.close();
            }
        } catch (IOException e) {
            Log2.error(TAG, strings[1], e);
        }
    }

    private static final String[] strings = {
        decode(""),
        decode(""),
        decode(""),
    };

    // Decodes an XOR-masked literal
    private static String decode(String encoded) {
        // Same five-mask cycle by index modulo 5. The strings array is built by this method during
        // class initialization, before any instance method reads it.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 34;
                    break;
                case 1:
                    mask = 4;
                    break;
                case 2:
                    mask = 6;
                    break;
                case 3:
                    mask = 64;
                    break;
                default:
                    mask = 38;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }
}
