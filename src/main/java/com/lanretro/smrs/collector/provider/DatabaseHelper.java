/*
 * Creates and upgrades the SQLite database file behind CollectorDataProvider. A new file gets
 * every table from createTables. An upgrade drops the derived tables, recreates them, and sets the
 * full_inventory_saved setting to "0", which the log describes as a data format change.
 */
package com.lanretro.smrs.collector.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public final class DatabaseHelper extends SQLiteOpenHelper {

    private static String TAG = "Smrs";

    /**
     * CollectorDataProvider uses this name to find the database directory and matches its files by
     * the symc_collector. prefix.
     */
    final static String DATABASE_NAME = "symc_collector.db";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an older file is
     * opened, which discards the rows of the dropped tables.
     */
    private static int DATABASE_VERSION = 25;

    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        createTables(db, true);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrade Databae from Version " + oldVersion + " to Version "
                + newVersion);
        // The constructor passes DATABASE_VERSION, so every upgrade drops these
        // tables. setting and misc_binary are not dropped and keep their rows.
        if ((newVersion == DATABASE_VERSION))
        {
            db.execSQL("DROP TABLE IF EXISTS package_stats");
            db.execSQL("DROP TABLE IF EXISTS runtime_info");
            db.execSQL("DROP TABLE IF EXISTS digest_info");
            db.execSQL("DROP TABLE IF EXISTS logged_items");
            db.execSQL("DROP TABLE IF EXISTS inventory_info");
            db.execSQL("DROP TABLE IF EXISTS string_index");
        }
        // Recreates the dropped tables; the IF NOT EXISTS clauses leave the surviving setting and
        // misc_binary tables as they are.
        createTables(db, false);

        if ((newVersion == DATABASE_VERSION))
        {
            Log.i(TAG, "Set fullInventoryGenerated to false due to change of data format");
            // Sets value to "0" on the full_inventory_saved row; if no such row exists, nothing
            // changes.
            db.execSQL("UPDATE setting SET value=? WHERE option=?", new String[] {
                    "0", "full_inventory_saved"
            });
        }
    }

    /**
     * Every statement uses IF NOT EXISTS, so repeated calls only add tables that are missing.
     */
    private static void createTables(SQLiteDatabase db, boolean oncreate) {
            try
            {
                // Asks SQLite to checkpoint the WAL automatically every 100 pages; a failure is
                // logged and table creation goes on.
                db.execSQL("PRAGMA wal_autocheckpoint=100;");
            }
            catch (Exception e)
            {
                Log.i(TAG, "can not set the checkpoint");
            }
        db.execSQL("CREATE TABLE IF NOT EXISTS setting (_id INTEGER PRIMARY KEY AUTOINCREMENT, option VARCHAR, value VARCHAR);");
        db.execSQL("CREATE TABLE IF NOT EXISTS runtime_info (_id INTEGER PRIMARY KEY, time LONG,data BLOB);");
        db.execSQL("CREATE TABLE IF NOT EXISTS logged_items (_id INTEGER PRIMARY KEY AUTOINCREMENT, package_digest VARCHAR,crash_count LONG );");
        db.execSQL("CREATE TABLE IF NOT EXISTS misc_binary (_id INTEGER PRIMARY KEY AUTOINCREMENT, option VARCHAR,data BLOB );");
        db.execSQL("CREATE TABLE IF NOT EXISTS inventory_info (_id INTEGER PRIMARY KEY, time LONG,data BLOB);");
        db.execSQL(String
                .format("CREATE TABLE IF NOT EXISTS %1$s(_id INTEGER PRIMARY KEY AUTOINCREMENT, %2$s VARCHAR,%3$s VARCHAR, %4$s VARCHAR,%5$s VARCHAR);",
                        "digest_info", "package", "digest",
                        "mDigest", "footprint"));
        db.execSQL(String
                .format("CREATE TABLE IF NOT EXISTS %1$s(_id INTEGER PRIMARY KEY AUTOINCREMENT, %2$s VARCHAR,%3$s INTEGER);",
                        "string_index", "name", "idx"));
    }
}
