/*
 * SQLite store for the analytics SDK, with three tables. log_key pairs an auto-incremented key
 * with a base time, log holds serialized records tagged with a key, and funnel holds unique names.
 * connect must run before any query method, because each one uses the database field that only
 * connect fills. Logs are read oldest-first in batches, then deleted up to the last id read, which
 * together make the send-and-delete cycle.
 */
package com.callalin.nexonanalyticssdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.callalin.nexonanalyticssdk.exception.NxDatabaseException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Local store of the log keys, the logs waiting to be sent and the funnel names already sent.
 */
public class NxDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "nx_analytics.db";
    private static final int DATABASE_VERSION = 1;

    private static NxDatabase instance = null;

    private final Context context;
    private SQLiteDatabase database;

    /**
     * One database per application.
     */
    public static synchronized NxDatabase getInstance(Context context) {
        // The stored context is always an application context, so a new instance is built only
        // when none exists or the application context differs; that new instance has no connection
        // until connect runs again.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new NxDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private NxDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE log_key (log_key INTEGER PRIMARY KEY AUTOINCREMENT, base_time INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE log (id INTEGER PRIMARY KEY AUTOINCREMENT, log_key INTEGER NOT NULL, log TEXT NOT NULL)");
        db.execSQL("CREATE TABLE funnel (name TEXT PRIMARY KEY)");
    }

    /**
     * With the version fixed at 1, SQLiteOpenHelper has no reason to call this.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void connect() throws NxDatabaseException {
        try {
            // The first call creates the file and runs onCreate; a SQLiteException is rewrapped as
            // the checked NxDatabaseException.
            database = getWritableDatabase();
        } catch (SQLiteException e) {
            throw new NxDatabaseException("Cannot open the log database", e);
        }
    }

    public List<String> loadFunnelNames() {
        List<String> names = new ArrayList<>();
        // try-with-resources closes the cursor even if reading throws.
        try (Cursor cursor = database.query("funnel", new String[]{"name"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    public void insertFunnelName(String funnelName) {
        ContentValues values = new ContentValues();
        values.put("name", funnelName);
        // name is the primary key, so CONFLICT_IGNORE makes a duplicate a silent no-op.
        database.insertWithOnConflict("funnel", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void insertBaseTimeAndCreateLogKey(long baseTime) {
        ContentValues values = new ContentValues();
        values.put("base_time", baseTime);
        // AUTOINCREMENT makes the new key larger than any issued before, so getLatestLogKey right
        // afterwards returns it.
        database.insert("log_key", null, values);
    }

    public long getLatestLogKey() {
        return DatabaseUtils.longForQuery(database, "SELECT MAX(log_key) FROM log_key", null);
    }

    public void insertLog(long logKey, String log) {
        ContentValues values = new ContentValues();
        values.put("log_key", logKey);
        values.put("log", log);
        database.insert("log", null, values);
    }

    /**
     * @return the oldest logs by id, in the order they were stored.
     */
    public Map<Long, String> selectLogs(int limit) {
        Map<Long, String> logs = new LinkedHashMap<>();
        // Ordered by id with a LIMIT: with limit 100 and 250 rows stored, this returns the 100
        // smallest ids in ascending order, and the LinkedHashMap keeps that order.
        try (Cursor cursor = database.query("log", new String[]{"id", "log"}, null, null, null, null, "id", String.valueOf(limit))) {
            while (cursor.moveToNext()) {
                logs.put(cursor.getLong(0), cursor.getString(1));
            }
        }
        return logs;
    }

    /**
     * Deletes every log up to the given id, which are the oldest ones read before.
     */
    public int deleteLogs(long lastId) {
        // Rows stored after the read get larger ids and survive: after reading ids 1 to 100,
        // passing 100 removes exactly those even if 101 arrived meanwhile. Returns the number of
        // rows removed.
        return database.delete("log", "id <= ?", new String[]{String.valueOf(lastId)});
    }

    public long getLogCount() {
        // Counts rows across every log key.
        return DatabaseUtils.queryNumEntries(database, "log");
    }
}
