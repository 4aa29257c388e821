/*
 * Keeps a local SQLite table of track and album ids, each with a play count and the time it was
 * added. The connection is opened writable once in the constructor and shared by every query
 * method. getSong and getSongs return cursors already moved to their first row. addSong,
 * deleteSong and increasePlayCount report success as a boolean.
 */
package com.lanlano.nexmusicplayer.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NeXDatabase extends SQLiteOpenHelper {

    /**
     * Raising this runs onUpgrade, which drops the table together with all stored play counts.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "nex_db";

    private static final String TABLE_SONGS = "songs";
    private static final String KEY_TRACK_ID = "track_id";
    private static final String KEY_ALBUM_ID = "album_id";
    public static final String KEY_PLAY_COUNT = "play_count";
    private static final String KEY_DATE_ADDED = "date_added";

    private final SQLiteDatabase mDb;

    public NeXDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening here means the first construction on a device runs onCreate straight away.
        mDb = this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The table has no primary key or unique constraint, so the same track_id can be inserted
        // more than once. play_count starts at 0, and SQLite fills date_added at insert time.
        String createTable = "CREATE TABLE " + TABLE_SONGS + "(" + KEY_TRACK_ID
                + " INTEGER," + KEY_ALBUM_ID + " INTEGER,"
                + KEY_PLAY_COUNT + " INTEGER DEFAULT 0,"
                + KEY_DATE_ADDED + " TEXT DEFAULT CURRENT_TIMESTAMP )";
        sqLiteDatabase.execSQL(createTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_SONGS);
        onCreate(sqLiteDatabase);
    }

    @Override
    public void close() {
        mDb.close();
    }

    public Cursor getSong(long track_id) {
        Cursor c = mDb.query(TABLE_SONGS, null, KEY_TRACK_ID + " = " + track_id,
                null, null, null, null);
        if (c != null) {
            // When nothing matches, moveToFirst returns false and the cursor is empty, so callers
            // should check getCount before reading.
            c.moveToFirst();
        }
        return c;
    }

    public Cursor getSongs() {
        Cursor c = mDb.query(TABLE_SONGS, null, null, null,
                null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    public boolean addSong(long trackId, long albumId) {
        ContentValues values = new ContentValues();
        values.put(KEY_TRACK_ID, trackId);
        values.put(KEY_ALBUM_ID, albumId);
        // insert returns -1 on error; any other row id counts as success.
        return mDb.insert(TABLE_SONGS, null, values) != -1;
    }

    public boolean deleteSong(long track_id) {
        // True if at least one row matched; every row with this track_id is removed.
        return mDb.delete(TABLE_SONGS, KEY_TRACK_ID + " = " + track_id, null) > 0;
    }

    public boolean increasePlayCount(int track_id, int playCount) {
        ContentValues values = new ContentValues();
        // The caller supplies the current count and the stored value becomes playCount+1, e.g. 4
        // stores 5; the row's own value is not read here.
        values.put(KEY_PLAY_COUNT, playCount+1);
        return mDb.update(TABLE_SONGS, values, KEY_TRACK_ID+"="+track_id,null) > 0;
    }

    public void resetTables()
    {
        mDb.delete(TABLE_SONGS, null, null);
        mDb.close();
    }
}
