/*
 * Opens the app's SQLite database files and defines their schema. SQLiteOpenHelper calls onCreate
 * the first time a given file is opened, creating seven tables, and calls onUpgrade when DBVERSION
 * rises above a file's stored version. open() caches one writable connection and reuses it until
 * it is closed, and close() closes that connection.
 */
package com.lanrerio.android.dragonball.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanrerio.android.dragonball.DragonBallApplication;

public class DataBaseOpenHelper extends SQLiteOpenHelper {

    /**
     * Cached writable handle shared by open() callers; null until the first open().
     */
    private SQLiteDatabase db;

    private final static String DBNAME = "dragonball.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files the next time they are
     * opened.
     */
    private final static int DBVERSION = 1;

    /**
     * Used for per-user files; the no-argument constructor uses dragonball.db instead.
     */
    public DataBaseOpenHelper(String dbName) {
        super(DragonBallApplication.getInstance(), dbName, null, DBVERSION);
    }

    public DataBaseOpenHelper() {
        super(DragonBallApplication.getInstance(), DBNAME, null, DBVERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets these statements run again on a file that already has the tables.
        // Under SQLite's type rules, columns declared LONG get NUMERIC affinity, so dates stored
        // as whole numbers are kept as integers.
        db.execSQL("CREATE TABLE IF NOT EXISTS thread (_id INTEGER PRIMARY KEY, " + "date LONG, " + "opposite_id TEXT, "
                + "message_count INTEGER, " + "unread_message_count INTEGER, " + "read INTEGER, " + "snippet TEXT, "
                + "error INTEGER " + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS message (_id INTEGER PRIMARY KEY, " + "packet_id TEXT, " + "date LONG, "
                + "thread_id INTEGER, " + "opposite_id TEXT, " + "contact_id TEXT, " + "status INTEGER, "
                + "type INTEGER, " + "read INTEGER, " + "mime_type INTEGER, " + "mime_id INTEGER, " + "body TEXT " + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS contact (_id INTEGER PRIMARY KEY, " + "contact_uid TEXT, "
                + "contact_relation TEXT, " + "alias_name TEXT, " + "signature TEXT, " + "photo TEXT, " + "nick_name TEXT, "
                + "handicap TEXT, " + "age TEXT, " + "class INTEGER, " + "sex TEXT, " + "ext_relation TEXT " + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS mime (_id INTEGER PRIMARY KEY, " + "mime_url TEXT, "
                + "mime_local_path TEXT, " + "mime_percent INTEGER, " + "mime_duration INTEGER, " + "mime_status INTEGER "
                + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS multichat (_id INTEGER PRIMARY KEY, " + "multichat_uid TEXT, "
                + "multichat_name TEXT, " + "photo TEXT, " + "contact_num INTEGER, " + "multichat_admin TEXT, "
                + "multichat_addr TEXT, " + "multichat_location TEXT, " + "multichat_intro TEXT, "
                + "multichat_state INTEGER, " + "slogan TEXT, " + "multichat_type INTEGER " + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS contact2 (_id INTEGER PRIMARY KEY, " + "contact_uid TEXT, "
                + "group_ids TEXT, " + "alias_name TEXT, " + "photo TEXT " + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS sysmessage (_id INTEGER PRIMARY KEY, " + "business_type INTEGER, "
                + "title TEXT, " + "content TEXT, " + "level INTEGER, " + "operation_type TEXT, " + "parameters TEXT, "
                + "status INTEGER, " + "date LONG " + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration steps exist: every old version falls through to break and leaves the tables
        // unchanged.
        switch (oldVersion) {
            case 1:
            default:
                break;
        }
    }

    /**
     * Reopens through getWritableDatabase when the cached handle is missing or has been closed,
     * for example after close() or a user switch.
     */
    public SQLiteDatabase open() throws SQLException {
        if (db == null || !db.isOpen()) {
            db = getWritableDatabase();
        }
        return db;
    }

    @Override
    public void close() throws SQLException {
        if (db != null && db.isOpen()) {
            db.close();
        }
    }
}
