/*
 * Keeps string values under string keys in one SQLite table, opened through a SQLiteOpenHelper
 * that creates the table on first open. The single-key read, write and delete methods match a key
 * exactly. The query methods match keys with a LIKE pattern and either count or collect the
 * matching rows. Writes and deletes are logged only while KeevaConfig.logDebug is set.
 */
package com.dralatec.keeva;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

/** A key-value store in one SQLite table; the queries match keys with SQL LIKE. */
public final class Keeva {
    private static final String TAG = "Keeva";
    private static final String TABLE = "entries";
    private static final String KEY = "entry_key";
    private static final String VALUE = "entry_value";

    private final SQLiteOpenHelper helper;

    public Keeva(Context context, String name, String cryptKey) {
        this.helper = new SQLiteOpenHelper(context, name, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The key is the primary key, so each key has at most one row, and that is what
                // lets a put replace an entry rather than add a second one.
                db.execSQL("CREATE TABLE " + TABLE + " (" + KEY + " TEXT PRIMARY KEY, " + VALUE + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void putForNonEncryptedKey(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(KEY, key);
        values.put(VALUE, value);
        // CONFLICT_REPLACE deletes the row with the same key and inserts the new one, so putting
        // "a" twice leaves one row that holds the second value.
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        debug("put " + key);
    }

    public String getForNonEncryptedKey(String key) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] {VALUE}, KEY + " = ?", new String[] {key}, null, null, null);
        try {
            // A missing key gives an empty cursor, so moveToFirst is false and null comes back;
            // the finally closes the cursor on both paths.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public void removeForNonEncryptedKey(String key) {
        helper.getWritableDatabase().delete(TABLE, KEY + " = ?", new String[] {key});
        debug("remove " + key);
    }

    public int countForNonEncryptedQuery(String pattern) {
        // The pattern goes through LIKE, so "ad_%" counts every key that starts with "ad_"; the
        // long count is cast to int.
        return (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), TABLE, KEY + " LIKE ?", new String[] {pattern});
    }

    public HashMap<String, String> getForNonEncryptedQuery(String pattern) {
        // A max of 0 means no limit.
        return getForNonEncryptedQuery(pattern, 0);
    }

    /** The entries whose keys match the pattern, the first max of them when max is above 0. */
    public HashMap<String, String> getForNonEncryptedQuery(String pattern, int max) {
        HashMap<String, String> result = new HashMap<>();
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[] {KEY, VALUE}, KEY + " LIKE ?", new String[] {pattern},
                null, null, "rowid", max > 0 ? Integer.toString(max) : null);
        try {
            while (cursor.moveToNext()) {
                // Keys are unique in the table, so no map entry is overwritten, but the HashMap
                // does not keep the rowid order.
                result.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private static void debug(String msg) {
        if (KeevaConfig.logDebug) {
            Log.d(TAG, msg);
        }
    }
}
