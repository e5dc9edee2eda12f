/*
 * Keeps tracking events as rows of a SQLite table and uploads them as one JSON batch. add and
 * getCount open and close the database on each call. send reads every row in id order, posts the
 * rows with the session time, and deletes only the rows it read once the post succeeds.
 * ContextHolder.setContext must have run before the first EventStore is built, since the helper
 * takes its context from there.
 */
package com.xiaomi.mistatistic.sdk.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.xiaomi.mistatistic.sdk.tracking.remote.StatsClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The events waiting for upload, kept in SQLite so that every new EventStore() sees them. */
class EventStore {
    private static final String TABLE = "events";

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "tracking_events.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT makes ids that only grow, and send relies on this to delete every row
            // up to the last id it read.
            db.execSQL("CREATE TABLE " + TABLE
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, category TEXT, value TEXT, ts INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private final Helper helper = new Helper(ContextHolder.getContext());

    void add(String category, String value) {
        ContentValues row = new ContentValues();
        row.put("category", category);
        row.put("value", value);
        row.put("ts", System.currentTimeMillis());
        SQLiteDatabase db = helper.getWritableDatabase();
        db.insert(TABLE, null, row);
        db.close();
    }

    int getCount() {
        SQLiteDatabase db = helper.getReadableDatabase();
        int count = (int) DatabaseUtils.queryNumEntries(db, TABLE);
        db.close();
        return count;
    }

    /** Sends the stored events with the session's time; they are removed once the server accepts them. */
    void send(long sessionTime) {
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            JSONArray events = new JSONArray();
            // Stays -1 when the table is empty, so send returns without posting and the finally
            // block still closes the database.
            long lastId = -1L;
            Cursor c = db.query(TABLE, null, null, null, null, null, "_id");
            while (c.moveToNext()) {
                lastId = c.getLong(c.getColumnIndexOrThrow("_id"));
                events.put(new JSONObject()
                        .put("category", c.getString(c.getColumnIndexOrThrow("category")))
                        .put("value", c.getString(c.getColumnIndexOrThrow("value")))
                        .put("ts", c.getLong(c.getColumnIndexOrThrow("ts"))));
            }
            c.close();
            if (lastId < 0)
                return;
            String body = new JSONObject().put("time", sessionTime).put("events", events).toString();
            // Only a 200 answer deletes, and on failure the rows stay for the next send. Rows 3, 4
            // and 5 give lastId 5, so a row 6 added after the read survives the delete.
            if (StatsClient.post("/events", "application/json", body) != null)
                db.delete(TABLE, "_id <= ?", new String[] {String.valueOf(lastId)});
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked.
            throw new IllegalStateException(e);
        } finally {
            db.close();
        }
    }
}
