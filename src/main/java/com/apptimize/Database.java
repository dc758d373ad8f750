/*
 * Helper over a version-1 SQLite file named by the DbType, with a properties table keyed by text
 * and a records table whose autoincrement id keeps insertion order. refresh opens the file on the
 * executor. Session wraps the shared database handle for reads and writes. Access to the handle is
 * synchronized on the helper, and a write session runs inside one transaction.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLite key-value store of the library's properties, with a table of JSON records beside them.
 * getSettings() opens a read session, getSession() a write session that keeps its changes only if committed.
 */
class Database extends SQLiteOpenHelper implements ConfigSource {
    static final String TAG = Database.class.getSimpleName();
    private static final String PROPERTIES = "properties";
    private static final String RECORDS = "records";

    private final Executor executor;

    Database(Context context, DbType dbType, Executor executor) {
        super(context, dbType.getFileName(), null, 1);
        this.executor = executor;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + PROPERTIES + " (key TEXT PRIMARY KEY NOT NULL, value TEXT NOT NULL)");
        db.execSQL("CREATE TABLE " + RECORDS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Opens (creating if need be) the database in the background. */
    @Override
    public void refresh() {
        // Any later db() call also opens the file if it is not yet open, so callers need not wait
        // for this.
        executor.execute(new ScheduledRefresh(this));
    }

    synchronized void load() {
        getWritableDatabase();
    }

    @Override
    public JsonRecordSource getSettings() {
        // No transaction is begun, so each statement in this session takes effect on its own.
        return new Session(db());
    }

    @Override
    public EventSink getSession() {
        // A transaction begins at once. Changes are kept only if finish or commit is called before
        // close; close without them rolls the changes back.
        Session session = new Session(db());
        session.open();
        return session;
    }

    synchronized void stop() {
        close();
    }

    private synchronized SQLiteDatabase db() {
        return getWritableDatabase();
    }

    /**
     * Not thread-safe on its own; a session belongs to the code that opened it.
     */
    private static class Session implements EventSink {
        private final SQLiteDatabase db;
        private boolean inTransaction;

        Session(SQLiteDatabase db) {
            this.db = db;
        }

        @Override
        public void open() {
            // Opening twice does not nest a second transaction.
            if (!inTransaction) {
                db.beginTransaction();
                inTransaction = true;
            }
        }

        @Override
        public void finish() {
            if (inTransaction) {
                // Only marks the transaction as successful; nothing is written until close ends
                // it.
                db.setTransactionSuccessful();
            }
        }

        @Override
        public void commit() {
            finish();
        }

        @Override
        public void close() {
            // Ends the transaction only once, so repeated closes are harmless.
            if (inTransaction) {
                inTransaction = false;
                db.endTransaction();
            }
        }

        @Override
        public String getString(String key) {
            Cursor c = db.query(PROPERTIES, new String[]{"value"}, "key = ?", new String[]{key}, null, null, null);
            try {
                // Returns null for an absent key.
                return c.moveToFirst() ? c.getString(0) : null;
            } finally {
                c.close();
            }
        }

        @Override
        public List<JSONObject> getRecords() {
            List<JSONObject> out = new ArrayList<JSONObject>();
            // Rows come back in insertion order, by id.
            Cursor c = db.query(RECORDS, new String[]{"json"}, null, null, null, null, "id");
            try {
                while (c.moveToNext()) {
                    try {
                        out.add(new JSONObject(c.getString(0)));
                    } catch (JSONException e) {
                        // A row that is not valid JSON is logged and skipped; the rest are still
                        // returned.
                        Log2.warning(TAG, e.getMessage(), e);
                    }
                }
            } finally {
                c.close();
            }
            return out;
        }

        @Override
        public int size() {
            // Reads and parses every row to count them, so unparsable rows are not counted.
            return getRecords().size();
        }

        @Override
        public JSONObject toJson() {
            JSONObject out = new JSONObject();
            Cursor c = db.query(PROPERTIES, new String[]{"key", "value"}, null, null, null, null, null);
            try {
                // A JSONException ends the loop; the properties read up to that row are still
                // returned.
                while (c.moveToNext()) {
                    out.put(c.getString(0), c.getString(1));
                }
            } catch (JSONException e) {
                Log2.warning(TAG, e.getMessage(), e);
            } finally {
                c.close();
            }
            return out;
        }

        @Override
        public void setProperty(String key, String value) {
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);
            // CONFLICT_REPLACE makes this an upsert: a repeated key replaces the old value.
            db.insertWithOnConflict(PROPERTIES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        @Override
        public void removeProperty(String key) {
            db.delete(PROPERTIES, "key = ?", new String[]{key});
        }

        @Override
        public void setExperiments(List<ExperimentRecord> experiments) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setEvents(List<JSONObject> eventsData) {
            // Replaces every record. Inside a session transaction, the delete and inserts are kept
            // or rolled back together.
            db.delete(RECORDS, null, null);
            for (JSONObject event : eventsData) {
                ContentValues values = new ContentValues();
                values.put("json", event.toString());
                db.insert(RECORDS, null, values);
            }
        }
    }
}
