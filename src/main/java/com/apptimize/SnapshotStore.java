/*
 * Caches one MetaMetaData in memory and in app storage, under a key chosen by the base flag. load
 * reads it lazily, on the first call only. setMetaMetaData and touch mark it dirty. flush writes
 * or removes it, and clears the dirty mark only after a commit succeeds. Every method is
 * synchronized on the store.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stored snapshot of metadata in the app's database, cached in memory; touch marks it to be written
 * again by the next flush.
 */
class SnapshotStore {
    static final String TAG = SnapshotStore.class.getSimpleName();
    private final AppInfo appInfo;
    private final ApptimizeConfig context;
    private final String key;
    private MetaMetaData snapshot;
    private boolean loaded;
    private boolean dirty;

    SnapshotStore(AppInfo appInfo, ApptimizeConfig context, boolean base) {
        this.appInfo = appInfo;
        this.context = context;
        // The key is SnapshotStore1 with base and SnapshotStore0 without it, so the two stores can
        // exist side by side.
        this.key = TAG + (base ? 1 : 0);
    }

    synchronized MetaMetaData load() {
        if (!loaded) {
            // loaded is set before the read, so a failed read is not tried again and load keeps
            // returning null.
            loaded = true;
            JsonRecordSource session = appInfo.getStorage().getSettings();
            try {
                String json = session.getString(key);
                session.finish();
                snapshot = json == null ? null : MetaMetaData.fromJson(new JSONObject(json), context);
            } catch (JSONException | RuntimeException e) {
                Log2.warning(TAG, e.toString());
            } finally {
                session.close();
            }
        }
        return snapshot;
    }

    synchronized void setMetaMetaData(MetaMetaData metaMetaData) {
        snapshot = metaMetaData;
        loaded = true;
        dirty = true;
    }

    synchronized void save(MetaMetaData metaMetaData) {
        setMetaMetaData(metaMetaData);
        flush();
    }

    synchronized void touch() {
        dirty = true;
    }

    synchronized void flush() {
        // Nothing is written until something has been loaded or set. Otherwise the null snapshot
        // would remove a stored entry that was never read. A clean store writes nothing.
        if (!dirty || !loaded) return;
        EventSink sink = appInfo.getStorage().getSession();
        try {
            // A null snapshot removes the stored entry instead of writing null.
            if (snapshot != null) {
                sink.setProperty(key, snapshot.toJson().toString());
            } else {
                sink.removeProperty(key);
            }
            sink.commit();
            // dirty is cleared only after the commit, so a JSON failure leaves the store dirty for
            // the next flush.
            dirty = false;
        } catch (JSONException e) {
            Log2.warning(TAG, e.toString());
        } finally {
            sink.close();
        }
    }
}
