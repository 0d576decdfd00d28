/*
 * Rule results are stored as rows mapping a name to a nullable integer. loadResults and
 * saveResults do blocking SQLite work on the calling thread, so they belong on the executor, which
 * also received the open task in the constructor. The helper's get*Database calls create or
 * upgrade the file on first use.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The experiment engine's SQLite database, opened on the executor (DatabaseOpenTask) as soon as it
 * is created. It keeps one table: the rule results that are retained across runs.
 */
public class Database extends SQLiteOpenHelper {
    static final String TAG = Database.class.getSimpleName();

    static final String TABLE = "results";
    static final String NAME = "name";
    static final String VALUE = "value";

    /** Set while DatabaseOpenTask opens the database on the executor. */
    volatile boolean initializing;

    private final ThreadPoolExecutor executor;

    Database(Context context, DbType type, ThreadPoolExecutor executor) {
        super(context, type.fileName, null, type.version);
        this.executor = executor;
        // The open task is queued during construction, before any caller can queue work through
        // execute.
        executor.execute(new DatabaseOpenTask(new DatabaseHelper(this)));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key keeps one row per rule name. value has no NOT NULL constraint, so an
        // undetermined result can be stored.
        db.execSQL("CREATE TABLE " + TABLE + " (" + NAME + " TEXT PRIMARY KEY, " + VALUE + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A schema version change discards every stored result instead of migrating it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** Runs a task on the database's executor, after the open task. */
    void execute(Runnable task) {
        executor.execute(task);
    }

    /** The stored results by rule name (a null value is an undetermined result). */
    Map<String, Boolean> loadResults() {
        final Map<String, Boolean> results = new HashMap<String, Boolean>();
        final Cursor cursor = getReadableDatabase().query(TABLE, new String[] {NAME, VALUE}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // Column 1 maps null to null, 0 to false and any other integer to true.
                results.put(cursor.getString(0), cursor.isNull(1) ? null : Boolean.valueOf(cursor.getInt(1) != 0));
            }
        } finally {
            cursor.close();
        }
        return results;
    }

    /** Replaces the stored results with the given ones. */
    void saveResults(Map<String, Boolean> results) {
        final SQLiteDatabase db = getWritableDatabase();
        // The delete and the inserts share one transaction. If an insert throws, endTransaction
        // runs without setTransactionSuccessful, rolls back, and the old rows stay.
        db.beginTransaction();
        try {
            db.delete(TABLE, null, null);
            for (Map.Entry<String, Boolean> entry : results.entrySet()) {
                final ContentValues row = new ContentValues();
                row.put(NAME, entry.getKey());
                // true is stored as 1, false as 0 and null as SQL NULL, matching what loadResults
                // reads.
                row.put(VALUE, entry.getValue() == null ? null : Integer.valueOf(entry.getValue() ? 1 : 0));
                db.insertOrThrow(TABLE, null, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
