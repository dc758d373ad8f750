/*
 * Decides whether this device prints SDK log output, and records why, using device lists kept in
 * preferences, two config stores and a one-shot cache file. The constructor does all startup work:
 * it resolves the process name, which picks the store and cache names, opens both stores, reads
 * and deletes the cache file, and may add the deployment ID to a stored list. Later,
 * applyRemoteConfig saves a server list and can switch the instance to ready, after which log()
 * forwards prefixed messages. The ready and debug flags are shared state, changed under the
 * instance lock. reportCachedState turns what the constructor found into events.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigManager {
    private static final String logTag = RemoteConfigManager.class.getSimpleName();
    /**
     * Filled once in the static block, and the log texts, preference keys, file prefixes and
     * charset names below are all read from it by index, so entries must keep their positions.
     */
    private static final String[] strings;

    static {
        // Encoded string table, each entry is decoded with a repeating five-value XOR mask
        final String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                // The mask depends on position modulo five, so position 7 uses the case 2 mask and
                // position 10 the case 0 mask.
                switch (pos % 5) {
                    case 0:
                        mask = 28;
                        break;
                    case 1:
                        mask = 24;
                        break;
                    case 2:
                        mask = 116;
                        break;
                    case 3:
                        mask = 65;
                        break;
                    default:
                        mask = 105;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            strings[index] = new String(chars).intern();
        }
    }

    private final Context appContext;
    private String processName = "";

    private final boolean productionMode;
    private final boolean isDeviceListed;
    /**
     * Set by the constructor, and either may be null. reportCachedState clears primaryConfig after
     * reporting it.
     */
    Timestamped primaryConfig = null;
    Timestamped secondaryConfig = null;
    /**
     * Only assigned on the full startup path, so the early returns leave it null.
     */
    private final File cacheFile;
    /**
     * Either the text read from the cache file or a reason taken from the table. A non-null value
     * means the constructor registered the device.
     */
    private String cacheContent = null;
    /**
     * Guarded by the instance lock; log() drops every message while it is false.
     */
    private boolean ready = false;
    private boolean isDebugDevice = false;

    /**
     * Creates the RemoteConfigManager instance. Notice that it MAY have side effects:
     * - Load the existing config stores
     * - Read and delete the cache file
     * - Update the stored device lists
     *
     * @param context             application context object, will be converted to app context
     * @param planData            passed on when opening the config stores
     * @param doStartupOperations look up the name of the current process or not
     * @param productionMode      selects the log prefix; if both flags are "false", nothing is loaded
     */
    public RemoteConfigManager(Context context, ApptimizeConfig planData, boolean doStartupOperations, boolean productionMode) {
        super();

        appContext = context.getApplicationContext();
        this.productionMode = productionMode;
        // With neither flag set, the instance is ready at once, without reading any store, file or
        // list.
        if (!productionMode && !doStartupOperations) {
            isDeviceListed = false;
            cacheFile = null;
            cacheContent = null;
            ready = true;
            isDebugDevice = false;
            return;
        }

        // Devices below API 14 end in the same ready state, and the unsupported device is
        // reported.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            isDeviceListed = false;
            cacheFile = null;
            cacheContent = null;
            ready = true;
            isDebugDevice = false;

            Apptimize.reportUnsupportedDevice(strings[26]);
            return;
        }

        // Only the process-name lookup depends on this flag. Production mode without it still
        // opens the stores under the names without a process suffix.
        if (doStartupOperations) {
            try {
                int pid = android.os.Process.myPid();
                ActivityManager activityManager = (ActivityManager) context.getSystemService(strings[25]);
                List<ActivityManager.RunningAppProcessInfo> runningAppProcesses =
                        activityManager.getRunningAppProcesses();

                // If no running process matches this pid, or the lookup throws, processName stays
                // empty and the names without a suffix are used.
                for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                    if (processInfo.pid == pid) {
                        processName = processInfo.processName;
                        break;
                    }
                }
            } catch (Exception ex) {
                //In case of errors, the configs are loaded globally
            }
        }

        //Check the main settings config
        primaryConfig = FileUtils.openStore(context, planData, getPrimaryConfigName());
        if (primaryConfig != null) {
            Log2.debugLocal(logTag, strings[22] + primaryConfig.getTimestamp().getTime() + " " + primaryConfig.getTimestamp() + strings[20] + primaryConfig.getLabel());
        }

        //Check the secondary settings config
        secondaryConfig = FileUtils.openReadOnlyStore(context, planData, getSecondaryConfigName());
        if (secondaryConfig != null) {
            Log2.debugLocal(logTag, strings[24] + secondaryConfig.getTimestamp().getTime() + " " + secondaryConfig.getTimestamp());
        }

        //Check the cached state
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            // The cache name joins the process name and the deployment ID, so each process has its
            // own cache file.
            cacheFile = new File(context.getCacheDir(), getPrimaryKey());
            cacheContent = readCache();

        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }

        // A leftover cache file marks this device: its content becomes the reason that is logged
        // and later reported, and the file is deleted so it acts only at this startup.
        if (cacheContent != null) {
            registerDevice();
            cacheFile.delete();
        }

        //Label check of the primary config
        if (primaryConfig != null && primaryConfig.getLabel() != null && primaryConfig.getLabel().length() > 0) {
            // A label whose first split element matches a table value registers the device and
            // replaces any reason taken from the cache.
            String[] labelParts = primaryConfig.getLabel().split("");
            if (labelParts.length > 0 && labelParts[0].equals(strings[17])) {
                cacheContent = strings[27];
                registerDevice();
            }
        }

        //Primary config less than a minute newer than the secondary one
        if ((cacheContent == null) &&
                (primaryConfig != null) &&
                (secondaryConfig != null) &&
                ((primaryConfig.getTimestamp().getTime() < secondaryConfig.getTimestamp().getTime() + 60 * 1000))) {
            // Reached only when no reason is set yet and the primary time is below the secondary
            // time plus 60000 ms. With the secondary at 100000 and the primary at 150000, 150000 <
            // 160000 holds and the device is registered; a primary at 170000 is not.
            cacheContent = strings[21];
            registerDevice();
        }

        //Check this device in listing
        Set<String> deviceList = loadDeviceSet(strings[19]);
        // This list is read after the registrations above. A missing or corrupt entry gives an
        // empty set, so the result is false.
        this.isDeviceListed = deviceList.contains(DeploymentID.get());
        Log2.debugLocal(logTag, strings[18] + isDeviceListed + strings[28] + deviceList);

        Set<String> devSet = loadDeviceSet(strings[23]);
        isDebugDevice = devSet.contains(DeploymentID.get());
        ready = isDebugDevice; //A device in this list starts ready. Otherwise, it's false
    }

    /**
     * Returns the file as one token, split by the table's delimiter and read in its charset. It
     * returns null when the file is absent or the read fails; an empty file makes next() throw,
     * which is logged and gives null.
     */
    public String readCache() {
        if (!cacheFile.exists()) {
            return null;
        }

        Scanner sc = null;

        try {
            sc = new Scanner(cacheFile, strings[8]);
            return sc.useDelimiter(strings[6]).next();
        } catch (Exception ex) {
            Log2.debugLocal(logTag, strings[7] + ex);
            return null;
        } finally {
            if (sc != null) {
                sc.close();
            }
        }
    }

    /**
     * Adds the deployment ID to the stored set and writes it back as a JSON array. The set drops
     * duplicates, so repeated calls keep one entry. It logs cacheContent, so callers set that
     * field first.
     */
    private void registerDevice() {
        final String dev_id = DeploymentID.get();
        Log2.warningAltTag(logTag, strings[36] + cacheContent);
        Set<String> values = loadDeviceSet(strings[37]);
        values.add(dev_id);
        saveValue(strings[38], new JSONArray(values).toString());
    }

    /**
     * The enabled check sits in the finally, so a throw while saving the full list still lets this
     * device be enabled before the exception propagates. Ready is switched under the lock, and
     * onDeviceReady fires only on a false-to-true change, so later configs do not call it again.
     */
    public void applyRemoteConfig(final JSONObject config) {
        Set<String> enabled = parseStringSet(config, strings[11]);
        try {
            Set<String> allEnabled = parseStringSet(config, strings[10]);
            saveValue(strings[9], new JSONArray(allEnabled).toString());
        } finally {
            if (enabled.contains(DeploymentID.get())) {
                boolean alreadyEnabled;
                synchronized (this) {
                    alreadyEnabled = ready;
                    ready = true;
                    isDebugDevice = true;
                }

                if (!alreadyEnabled) {
                    Apptimize.onDeviceReady();
                }
            }
        }
    }

    /**
     * An empty process name gives prefix plus ID; otherwise the result is a different prefix plus
     * process name plus ID. The constructor therefore resolves processName before building
     * cacheFile.
     */
    private String getPrimaryKey() {
        return processName.equals("") ? strings[34] + DeploymentID.get() :
                strings[35] + processName + "" + DeploymentID.get();
    }

    /**
     * The suffix-free name is used when the process name is unknown; otherwise the name ends with
     * the process name.
     */
    private String getPrimaryConfigName() {
        return processName.equals("") ? strings[13] :
                strings[14] + processName;
    }

    private String getSecondaryConfigName() {
        return processName.equals("") ? strings[15] :
                strings[16] + processName;
    }

    /**
     * Returns "true" if this instance is ready; messages are only logged while it is
     */
    public synchronized boolean isReady() {
        return ready;
    }

    /**
     * Resolves the primary store's file through FileUtils with the passed context rather than the
     * stored one.
     */
    public String getCacheFilePath(final Context appContext) {
        return FileUtils.getFile(appContext, getPrimaryConfigName()).getAbsolutePath();
    }


    /**
     * Can turn logging off again; isActive also reads this flag.
     */
    public synchronized void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Returns false and drops the text until ready. Otherwise it prefixes the text, with the
     * deployment ID for debug devices or with a prefix chosen by productionMode, and routes it by
     * level. A level with no case prints nothing but still returns true.
     */
    public boolean log(final ApptimizeOptions.LogLevel level, final String logTag, final String text) {
        if (!isReady()) {
            return false;
        }

        final String modifiedText;
        if (isDebugDevice) {
            modifiedText = strings[33] + DeploymentID.get() + strings[31] + text;
        } else {
            if (productionMode) {
                modifiedText = strings[30] + text;
            } else {
                modifiedText = strings[32] + text;
            }
        }

        switch (level) {
            case VERBOSE:
                Log2.verboseAltLocal(logTag, modifiedText);
                break;
            case DEBUG:
                Log2.debugAltLocal(logTag, modifiedText);
                break;
            case INFO:
                Log2.infoAltLocal(logTag, modifiedText);
                break;
            case WARNING:
                Log2.warningAltLocal(logTag, modifiedText);
                break;
            case ERROR:
                Log2.errorAltLocal(logTag, modifiedText);
                break;
            default:
        }

        return true;
    }

    /**
     * Overwrites cacheFile with content encoded in the table's charset, and the next startup
     * reads, reports and deletes it. It returns false on any IOException, including a failed
     * close, because a return in the finally replaces the earlier true.
     */
    public synchronized boolean writeCache(String content) {
        // We should allow disk writes on caching. In case of IOException, we catch it and return 'false' as an error signal
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(this.cacheFile);
            byte[] chars = content.getBytes(strings[0]);
            out.write(chars, 0, chars.length);
            out.flush();
            return true;
        } catch (IOException ex) {
            return false;
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    return false;
                }
            }
        }
    }

    /**
     * Removes the cache file
     */
    public synchronized void clearCache() {
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // Deleting a file that does not exist just returns false from File.delete, and that
            // result is ignored.
            this.cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * True only while the device is neither in the stored list nor ready. For example, listed
     * false and ready false gives true, and enabling through applyRemoteConfig makes it false.
     */
    public synchronized boolean isActive() {
        return !isDeviceListed && !ready;
    }

    // Reads a stored JSON array of strings; an empty set if missing or corrupted
    private synchronized Set<String> loadDeviceSet(final String key) {
        Set<String> out = new HashSet<String>();
        String saved = PreferenceStore.getInstance().getString(appContext, key, null);
        if (saved != null) {
            try {
                JSONArray data = new JSONArray(saved);
                // An element that getString rejects ends the parse, but the entries already read
                // are kept.
                for (int i = 0; i != data.length(); i++) {
                    out.add(data.getString(i));
                }
            } catch (JSONException ex) {
                Log2.error(logTag, strings[12], ex);
            }
        }
        return out;
    }

    /**
     * Writes go through the shared PreferenceStore and run under this instance's lock.
     */
    private synchronized void saveValue(final String key, final String value) {
        PreferenceStore.getInstance().putString(appContext, key, value);
    }

    /**
     * A missing or non-array key gives an empty set. Unlike loadDeviceSet, a bad element is logged
     * and skipped, and the rest are still read.
     */
    private static Set<String> parseStringSet(final JSONObject object, final String key) {
        Set<String> out = new HashSet<String>();
        JSONArray array = object.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i != array.length(); i++) {
                try {
                    out.add(array.getString(i));
                } catch (JSONException ex) {
                    Log2.error(logTag, strings[29], ex);
                }
            }
        }
        return out;
    }

    /**
     * The primary config is reported once, because it is nulled afterward. A non-empty
     * cacheContent sends DEVICE_LISTED with the reason and returns, so the plain DEVICE_LISTED
     * event for a listed device is sent only when there is no reason.
     */
    public void reportCachedState(final ApptimizeConfig planData) {
        if (primaryConfig != null) {
            Map<String, Object> properties = new HashMap<String, Object>();
            if (primaryConfig.getLabel() != null && primaryConfig.getLabel().length() > 0) {
                properties.put(strings[1], primaryConfig.getLabel());
            }
            planData.getEnvironment().recordWithData(EventType.PRIMARY_CONFIG_FOUND, properties);
            primaryConfig = null;
        }

        if (cacheContent != null && cacheContent.length() != 0) {
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put(strings[2], cacheContent);
            planData.getEnvironment().recordWithData(EventType.DEVICE_LISTED, properties);
            return;
        }

        if (isDeviceListed) {
            planData.getEnvironment().recordEvent(EventType.DEVICE_LISTED);
        }
    }

    /**
     * Opens each file in the files directory whose name starts with one of three table prefixes,
     * and discards the returned stores. A null or empty listing does nothing.
     */
    public static void purgeStaleFiles(final Context androidContext, final ApptimizeConfig executionContext) {
        final File filesDir = FileUtils.getFilesDirSafe(androidContext);
        final File[] filesToLoad = filesDir.listFiles();
        if (filesToLoad != null && filesToLoad.length > 0) {
            for (File file : filesToLoad) {
                if (file.getName().startsWith(strings[5]) ||
                        file.getName().startsWith(strings[4]) ||
                        file.getName().startsWith(strings[3])) {
                    FileUtils.openStore(androidContext, executionContext, file.getName());
                }
            }
        }
    }
}
