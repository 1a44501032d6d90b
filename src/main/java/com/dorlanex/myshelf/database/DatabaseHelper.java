/*
 * Keeps the app's SQLite file with two tables, messages and trackShop. Their column names come
 * from the two enums, so the CREATE statements, the upgrade and the store queries all spell them
 * the same way. Callers get the database only through getDatabase, which builds one shared helper
 * on first use and returns a writable handle, or null if opening fails. runInTransaction commits a
 * unit of work only when that work returns normally. A fresh install gets schema version 2 from
 * onCreate, and onUpgrade brings a version 1 messages table up to it.
 */
package com.dorlanex.myshelf.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper implements BaseColumns {

    /**
     * Maps each trackShop column to its SQL name; createTrackSql and TrackStore's delete both read
     * these names.
     */
    public enum TrackColumn {
        INSTANCE_UID("trackInstanceUID"),
        TRACK_ID("trackID"),
        MAC("trackMac"),
        TYPE("trackType"),
        TIMESTAMP("trackTimestamp");

        public final String columnName;
        TrackColumn(String columnName){ this.columnName = columnName; }
    }

    public enum MessageColumn {
        TITLE("messageTitle"),
        CONTENT("messageContent"),
        INSTANCE_UID("messageInstanceUID"),
        HASH("messageHash"),
        FLAG_READ("messageFlagRead"),
        FLAG_SENT("messageFlagSent"),
        READ_TIMESTAMP("readTimestamp"),
        ACTION("messageAction");

        public final String columnName;
        MessageColumn(String columnName){ this.columnName = columnName; }
    }


    /**
     * Returns a writable handle from the single shared helper and creates the helper on the first
     * call. If opening throws, the error is logged, the database file is deleted and null is
     * returned, so every caller must check for null. A later call opens the file again from
     * scratch.
     */
    public static SQLiteDatabase getDatabase(Context context) {
        SQLiteDatabase database = null;
        try {
            if (instance == null) {
               instance = new DatabaseHelper(context);
            }
            database = instance.getWritableDatabase();
        } catch (Exception e) {
            Log.e("SQL", "Database open ERROR!", e);
            // Drop the database file when it cannot be opened
            context.deleteDatabase("Database.db");
        }
        return database;
    }

    /**
     * If work throws, setTransactionSuccessful is skipped, so endTransaction rolls back every
     * write and the exception propagates. If no database is available, the work is not run at all.
     */
    public static void runInTransaction(Context context, TransactionWork work) {
        SQLiteDatabase db = getDatabase(context);
        if (db != null) {
            db.beginTransaction();
            try {
                work.run(db);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public interface TransactionWork {
        public void run(SQLiteDatabase db);
    }

    private static final String createMessagesSql = "CREATE TABLE messages ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY,"
            + MessageColumn.TITLE.columnName + " text,"
            + MessageColumn.CONTENT.columnName + " text,"
            + MessageColumn.INSTANCE_UID.columnName + " text,"
            + MessageColumn.HASH.columnName + " text default '0',"
            + MessageColumn.FLAG_READ.columnName + " integer default 0,"
            + MessageColumn.FLAG_SENT.columnName + " integer default 0,"
            + MessageColumn.READ_TIMESTAMP.columnName + " integer default 0,"
            + MessageColumn.ACTION.columnName + " text"
            + ")";

    private static final String createTrackSql = "CREATE TABLE trackShop ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY,"
            + TrackColumn.INSTANCE_UID.columnName + " text,"
            + TrackColumn.TRACK_ID.columnName + " text,"
            + TrackColumn.MAC.columnName + " text,"
            + TrackColumn.TYPE.columnName + " text,"
            + TrackColumn.TIMESTAMP.columnName + " integer"
            + ")";

    private static DatabaseHelper instance;

    /**
     * The schema version is 2; an existing file at version 1 goes through onUpgrade when first
     * opened.
     */
    private DatabaseHelper(Context context) {
        super(context, "Database.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createMessagesSql);
        db.execSQL(createTrackSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from 1 to 2 is handled; any other pair of versions leaves the schema
        // unchanged. Each added column gets the same default as in createMessagesSql, so rows
        // carried over from version 1 read hash '0' and flags and timestamp 0.
        if (oldVersion == 1 && newVersion == 2) {
            final String addHashColumn = "ALTER TABLE messages ADD COLUMN "
                    + MessageColumn.HASH.columnName + " text default '0'";
            final String addFlagReadColumn = "ALTER TABLE messages ADD COLUMN "
                    + MessageColumn.FLAG_READ.columnName + " integer default 0";
            final String addFlagSentColumn = "ALTER TABLE messages ADD COLUMN "
                    + MessageColumn.FLAG_SENT.columnName + " integer default 0";
            final String addTimestampColumn = "ALTER TABLE messages ADD COLUMN "
                    + MessageColumn.READ_TIMESTAMP.columnName + " integer default 0";

            db.execSQL(addHashColumn);
            db.execSQL(addFlagReadColumn);
            db.execSQL(addFlagSentColumn);
            db.execSQL(addTimestampColumn);
        }
    }
}
