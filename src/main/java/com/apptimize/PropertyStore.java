/*
 * Loads and saves a set of registered app properties, each a pairing of a string converter with a
 * handler that supplies its key and value. registerProperty adds bindings, loadProperties reads
 * their strings from settings storage and passes converted values to each handler, and
 * saveProperties gathers current values under the replicated store lock and writes them to a
 * storage session. Saves are usually triggered through the session timer via scheduleSave. After
 * disable, loading and saving both return at once.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyStore {
    private static final String[] STRINGS = { decode(""), decode(""), decode("") };

    /**
     * Shared converter instances for the three value types, meant to be passed to
     * registerProperty.
     */
    public static PropertyConverter<JSONObject> objectStore = new JsonObjectConverter();
    public static PropertyConverter<JSONArray> arrayStore = new JsonArrayConverter();
    public static PropertyConverter<Long> longStore = new LongConverter();

    private final String TAG = PropertyStore.class.getSimpleName();
    private final ReplicatedStore lock;
    private final AppInfo storageProvider;
    private ApptimizeConfig sdkConfig;
    private final DelayedTask timer;

    /**
     * Bindings are only added, never removed; a duplicate key in this list makes both bindings
     * load the same value, and on save the later binding's value wins.
     */
    private List<PropertyBinding<?>> pendingProperties = new ArrayList<PropertyBinding<?>>();

    private boolean stopped = false;

    public PropertyStore(ReplicatedStore lock, AppInfo storageProvider, ApptimizeConfig sdkConfig) {
        this.lock = lock;
        this.storageProvider = storageProvider;
        this.sdkConfig = sdkConfig;
        timer = sdkConfig.getSession().schedule(new PropertySaveTask(this));
    }

    // Reverses the XOR encoding of the string constants
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 23;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 44;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public <T> void registerProperty(PropertyConverter<T> property, PropertyHandler<T> implementation) {
        PropertyBinding<T> pStored = new PropertyBinding<T>(null);
        PropertyBinding.setConverter(pStored, property);
        PropertyBinding.setHandler(pStored, implementation);
        // A property must be registered before loadProperties runs, or it gets no loaded value.
        pendingProperties.add(pStored);
    }

    public void loadProperties() {
        if (stopped) {
            return;
        }

        Map<String, String> values = new HashMap<String, String>();
        // Disk writes are allowed for this thread while reading, and the old policy is restored in
        // finally even if storage access throws.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            JsonRecordSource session = storageProvider.getStorage().getSettings();
            try {
                for (PropertyBinding pSaved : pendingProperties) {
                    String value = session.getString(PropertyBinding.getHandler(pSaved).getKey());
                    values.put(PropertyBinding.getHandler(pSaved).getKey(), value);
                }
                // finish is called only if every read succeeds, while close runs in all cases.
                session.finish();
            } finally {
                session.close();
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }

        // Handlers are applied after the storage session is closed, so handler code never runs
        // with it open.
        for (PropertyBinding pStored : pendingProperties) {
            applyLoadedValue(values.get(PropertyBinding.getHandler(pStored).getKey()), pStored);
        }
    }

    private <T> void applyLoadedValue(String value, PropertyBinding<T> pStored) {
        try {
            T convertedObject = null;
            // A key missing from storage passes null to the handler instead of being skipped.
            if (value != null) {
                convertedObject = PropertyBinding.getConverter(pStored).get(value);
            }
            PropertyBinding.getHandler(pStored).apply(convertedObject);
        } catch (JSONException e) {
            Log2.warning(TAG, STRINGS[2] + PropertyBinding.getHandler(pStored).getKey(), e);
        } catch (NumberFormatException e) {
            Log2.warning(TAG, STRINGS[1] + PropertyBinding.getHandler(pStored).getKey(), e);
        }
    }

    final void saveProperties() {
        // Saving is skipped while the tracker is disabled as well as after disable.
        if (stopped || !sdkConfig.getTracker().isEnabled()) {
            return;
        }

        Map<String, String> values = new HashMap<String, String>();
        synchronized (lock) {
            for (PropertyBinding pendingProperty : pendingProperties) {
                // A skipped handler and a null value both map to null, which the write loop below
                // turns into a removal.
                if (PropertyBinding.getHandler(pendingProperty).isSkipped()) {
                    values.put(PropertyBinding.getHandler(pendingProperty).getKey(), null);
                } else {
                    try {
                        Object value = PropertyBinding.getHandler(pendingProperty).getValue();
                        if (value == null) {
                            values.put(PropertyBinding.getHandler(pendingProperty).getKey(), null);
                        } else {
                            values.put(PropertyBinding.getHandler(pendingProperty).getKey(), value.toString());
                        }
                    } catch (JSONException e) {
                        Log2.warning(TAG, STRINGS[0] + PropertyBinding.getHandler(pendingProperty).getKey(), e);
                        sdkConfig.getEnvironment().recordWithData(EventType.ERROR, new PropertySaveError(this, pendingProperty, e));
                    }
                }
            }
        }

        EventSink sink = storageProvider.getStorage().getSession();
        try {
            for (Map.Entry<String, String> prop : values.entrySet()) {
                if (prop.getValue() != null) {
                    sink.setProperty(prop.getKey(), prop.getValue());
                } else {
                    sink.removeProperty(prop.getKey());
                }
            }
            // Changes are committed first and then lock.sync is called, so the sync sees the new
            // values; close runs even if either throws.
            sink.commit();
            lock.sync();
        } finally {
            sink.close();
        }
    }

    /**
     * Unlike saving, this works after disable and only checks whether the tracker is enabled.
     */
    public void removeProperty(String name) {
        if (sdkConfig.getTracker().isEnabled()) {
            EventSink sink = storageProvider.getStorage().getSession();
            try {
                sink.removeProperty(name);
                sink.commit();
            } finally {
                sink.close();
            }
        }
    }

    public void scheduleSave(long msec) {
        if (sdkConfig.getTracker().isEnabled()) {
            // scheduleAtMost caps the wait, so a save already due sooner stays sooner; for
            // example, a save due in 500 stays at 500 when scheduleDelayedSave asks for 2000.
            timer.scheduleAtMost(msec);
        }
    }

    public void scheduleDelayedSave() {
        scheduleSave(2000);
    }

    public void disable() {
        // Only load and save check this flag; removeProperty and scheduleSave go on working.
        stopped = true;
    }
}
