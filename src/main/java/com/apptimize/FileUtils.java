package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

public class FileUtils {
    public static final String TAG = FileUtils.class.getSimpleName();
    public static File getFilesDirSafe(Context context) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            return context.getFilesDir();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }


    /*
    Retrieve a File in the app's files directory, looking the directory up while disk reads are allowed
     */
    public static File getFile(Context context, String fileName) {
        return new File(getFilesDirSafe(context), fileName);
    }


    /*
    Retrieve Timestamped instance opened through the config's tracker while disk writes are allowed
     */
    public static Timestamped openStore(Context appContext, ApptimizeConfig config, String name) {
        return openStoreImpl(appContext, config, name, false);
    }

    /*
    Same as openStore, but the store is opened as read only
     */
    public static Timestamped openReadOnlyStore(Context appContext, ApptimizeConfig config, String name) {
        return openStoreImpl(appContext, config, name, true);
    }

    private static Timestamped openStoreImpl(Context appContext, ApptimizeConfig config, String name, boolean readOnly) {
        AtomicReference<Timestamped> ref = new AtomicReference<>(null);
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            config.getTracker().execute(new StoreOpenTask(appContext,name,ref, readOnly));
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
        return ref.get();
    }


}
