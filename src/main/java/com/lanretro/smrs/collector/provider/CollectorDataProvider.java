/*
 * Exposes the collector's SQLite tables through content URIs under the com.lanretro.smrs.collector
 * authority, with the database opened through DatabaseHelper. Each of query, insert, update and
 * delete matches the URI to an integer code from the static UriMatcher and picks the table for
 * that code. For the item codes 2, 4 and 7, the operation is limited to the _id given in the
 * second path segment. Writes notify observers of the URI, and query registers its cursor on that
 * URI so observers see changes. Static helpers read through the ProviderHolder instance to total
 * blob sizes, or work on the database files on disk to measure or remove them.
 */
package com.lanretro.smrs.collector.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class CollectorDataProvider extends ContentProvider {

    /**
     * Created in onCreate, and used by every CRUD method and by vacuum, so onCreate must run
     * first; ProviderHolder does this for its own instance.
     */
    private DatabaseHelper dbHelper;

    /**
     * Filled once in the static block. match returns the code each CRUD method switches on, or
     * NO_MATCH (-1) for an unregistered path, which falls to the default branch and throws.
     */
    private static UriMatcher uriMatcher = null;

    /**
     * Public URIs for the tables matched by codes 20, 22 and 24; these have no item form, so only
     * collection operations apply to them.
     */
    public final static Uri digestUri = Uri.parse("content://com.lanretro.smrs.collector/digest");
    public static final Uri stringIndexUri = Uri.parse("content://com.lanretro.smrs.collector/stringindex");

    public static final Uri miscBinaryUri = Uri.parse("content://com.lanretro.smrs.collector/miscbinary");

    static {
        // Codes: 1/2 runtime_info, 3/4 setting, 5/7 logged_items, 6 inventory_info, 20
        // digest_info, 22 string_index, 24 misc_binary. The '#' patterns match one numeric
        // segment, so runtimeinfo/42 gives 2.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.lanretro.smrs.collector",
                "runtimeinfo", 1);
        uriMatcher.addURI("com.lanretro.smrs.collector",
                "runtimeinfo/#", 2);
        uriMatcher.addURI("com.lanretro.smrs.collector", "settings",
                3);
        uriMatcher.addURI("com.lanretro.smrs.collector", "settings/#", 4);
        uriMatcher.addURI("com.lanretro.smrs.collector", "loggeditems",
                5);
        uriMatcher.addURI("com.lanretro.smrs.collector",
                "packageinfo", 6);
        uriMatcher.addURI("com.lanretro.smrs.collector", "loggeditems/#", 7);
        uriMatcher.addURI("com.lanretro.smrs.collector", "digest", 20);
        uriMatcher.addURI("com.lanretro.smrs.collector", "stringindex", 22);
        uriMatcher.addURI("com.lanretro.smrs.collector", "miscbinary", 24);

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri))
        {
            case 2:
                // For runtimeinfo/42, segment 1 is "42", so the clause becomes _id=42, followed by
                // AND (selection) when the caller passes a selection.
                String rowID = uri.getPathSegments().get(1);

                count = db.delete("runtime_info",
                        "_id" + "=" + rowID
                                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")"
                                        : ""), selectionArgs);
                break;
            case 1:
                count = db.delete("runtime_info", selection, selectionArgs);
                try
                {
                    // After the whole runtime table is cleared, a full WAL checkpoint copies the
                    // log back into the main file. A failure here is only printed, and the delete
                    // count is still returned.
                    db.execSQL("PRAGMA  wal_checkpoint(FULL)");
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
            case 5:
                count = db.delete("logged_items", selection, selectionArgs);
                break;
            case 7:
                // Here the id is bound as a parameter. It goes first in the argument array so it
                // fills the leading ?, and the caller's selectionArgs follow for any ? inside
                // selection.
                count = db.delete("logged_items",
                        "_id" + "=?"
                                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")"
                                        : ""), DatabaseUtils.appendSelectionArgs(
                                                new String[] {uri.getPathSegments().get(1)},
                                                selectionArgs != null ? selectionArgs : new String[0]));
                break;
            case 3:
                count = db.delete("setting", selection, selectionArgs);
                break;
            case 4:
                // Same id handling as runtimeinfo/#, applied to the setting table.
                String rowId = uri.getPathSegments().get(1);
                count = db.delete("setting",
                        "_id" + "=" + rowId
                                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")"
                                        : ""), selectionArgs);
                break;
            case 6:
                count = db.delete("inventory_info", selection, selectionArgs);
                break;
            case 20:
                count = db.delete("digest_info", selection, selectionArgs);
                break;
            case 22:
                count = db.delete("string_index", selection, selectionArgs);
                break;
            case 24:
                count = db.delete("misc_binary", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers of the URI as given are notified even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public String getType(Uri uri) {
        String result;
        switch (uriMatcher.match(uri))
        {
            case 1:
                result = "vnd.android.cursor.dir/vnd.symantec.smrs.runtimeinfo";
                break;
            case 2:
                result = "vnd.android.cursor.item/vnd.symantec.smrs.runtimeinfo";
                break;
            case 3:
                result = "vnd.android.cursor.dir/vnd.symantec.smrs.settings";
                break;
            case 4:
                result = "vnd.android.cursor.item/vnd.symantec.smrs.settings";
                break;
            case 5:
                result = "vnd.android.cursor.dir/vnd.symantec.smrs.loggeditems";
                break;
            case 7:
                result = "vnd.android.cursor.item/vnd.symantec.smrs.loggeditems";
                break;
            case 6:
                result = "vnd.android.cursor.dir/vnd.symantec.smrs.packageinfo";
                break;
            case 20:
                result = "vnd.android.cursor.dir/vnd.symantec.smrs.digest";
                break;
            case 22:
                result = "vnd.android.cursor.dir/vnd.symantec.smrs.stringindex";
                break;
            case 24:
                result = "vnd.android.cursor.dir/vnd.symantec.smrs.miscbinary";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri insertUri;

        int matchResult = uriMatcher.match(uri);
        // Inserts are accepted only on collection URIs. Item URIs such as settings/5 are rejected
        // here, together with unmatched ones.
        if ((matchResult != 1)
                && (matchResult != 3)
                && (matchResult != 5)
                && (matchResult != 24)
                && (matchResult != 6)
                && (matchResult != 20)
                && (matchResult != 22))
            throw new IllegalArgumentException("Unknown URI " + uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Long id = Long.valueOf(0L);
        if (matchResult == 1)
        {
            // Rows get the current time in milliseconds unless the caller supplied one; the
            // default query order for this table is time desc. This writes into the caller's
            // ContentValues.
            if (!values.containsKey("time"))
                values.put("time", Long.valueOf(System
                        .currentTimeMillis()));
            // "data" is the null-column hack, so an empty ContentValues still inserts a row with
            // that column set to NULL.
            id = Long
                    .valueOf(db.insert("runtime_info", "data",
                            values));
        } else if (matchResult == 3)
        {
            id = Long.valueOf(db.insert("setting", "option",
                    values));
        } else if (matchResult == 6)
        {
            if (!values.containsKey("time"))
                values.put("time", Long.valueOf(System
                        .currentTimeMillis()));
            id = Long.valueOf(db.insert("inventory_info",
                    "data", values));
        } else if (matchResult == 5)
        {
            id = Long.valueOf(db.insert("logged_items",
                    "package_digest", values));
        } else if (matchResult == 20)
        {
            id = Long.valueOf(db.insert("digest_info", null, values));
        } else if (matchResult == 22)
        {
            id = Long.valueOf(db.insert("string_index", null, values));
        } else if (matchResult == 24)
        {
            id = Long.valueOf(db.insert("misc_binary", null, values));
        }

        // db.insert returns -1 on failure, so any id not above 0 is raised as SQLException. On
        // success the id is appended to the URI, so .../settings becomes .../settings/12, and
        // observers of that URI are notified.
        if (id.longValue() > 0L)
        {
            insertUri = ContentUris.withAppendedId(uri, id.longValue());
            getContext().getContentResolver().notifyChange(insertUri, null);
            return insertUri;
        } else
        {
            throw new SQLException("Failed to insert row into " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Each case sets the table, adds an _id restriction for item codes, and fills in a default
        // sort order only when the caller passed none.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri))
        {
            case 2:
                qb.setTables("runtime_info");
                // The builder ANDs this text with the caller's selection, so runtimeinfo/42 with
                // selection "time>0" reads rows matching both _id=42 and time>0.
                qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder))
                    sortOrder = "time" + " desc";
                break;
            case 1:
                qb.setTables("runtime_info");
                if (TextUtils.isEmpty(sortOrder))
                    sortOrder = "time" + " desc";
                break;
            case 5:
                qb.setTables("logged_items");
                if (TextUtils.isEmpty(sortOrder))
                    sortOrder = "_id" + " asc";
                break;
            case 7:
                qb.setTables("logged_items");
                qb.appendWhere("_id" + "=?");
                // The id is placed first because the appended where clause comes before the
                // caller's selection in the built statement, so its ? is bound first.
                selectionArgs = DatabaseUtils.appendSelectionArgs(
                        new String[] {uri.getPathSegments().get(1)},
                        selectionArgs != null ? selectionArgs : new String[0]);
                if (TextUtils.isEmpty(sortOrder))
                    sortOrder = "_id" + " asc";
                break;
            case 3:
                qb.setTables("setting");
                if (TextUtils.isEmpty(sortOrder))
                    sortOrder = "option" + " asc";
                break;
            case 4:
                qb.setTables("setting");
                qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(sortOrder))
                    sortOrder = "option" + " asc";
                break;
            case 6:
                qb.setTables("inventory_info");
                if (TextUtils.isEmpty(sortOrder))
                    sortOrder = "time" + " desc";
                break;
            case 20:
                qb.setTables("digest_info");
                if (TextUtils.isEmpty(sortOrder))
                    sortOrder = "package";
                break;
            case 22:
                qb.setTables("string_index");
                if (TextUtils.isEmpty(sortOrder))
                    sortOrder = "idx";
                break;
            case 24:
                qb.setTables("misc_binary");
                if (TextUtils.isEmpty(sortOrder))
                    sortOrder = "option";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // No grouping or having clause is used; a null projection returns all columns.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Ties the cursor to the query URI, so change notifications for that URI from the write
        // methods reach this cursor's observers.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int count = 0;
        switch (uriMatcher.match(uri))
        {
            case 1:
                count = db.update("runtime_info", values, selection, selectionArgs);
                break;
            case 2:
                String rowID = uri.getPathSegments().get(1);
                count = db.update("runtime_info", values,
                        "_id" + "=" + rowID
                                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")"
                                        : ""), selectionArgs);
                break;
            case 3:
                count = db.update("setting", values, selection, selectionArgs);
                break;
            case 4:
                rowID = uri.getPathSegments().get(1);
                count = db.update("setting", values,
                        "_id" + "=" + rowID
                                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")"
                                        : ""), selectionArgs);
                break;
            case 5:
                count = db.update("logged_items", values, selection, selectionArgs);
                break;
            case 7:
                rowID = uri.getPathSegments().get(1);
                count = db.update("logged_items", values,
                        "_id" + "=" + rowID
                                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")"
                                        : ""), selectionArgs);
                break;
            case 20:
                count = db.update("digest_info", values, selection, selectionArgs);
                break;
            case 22:
                count = db.update("string_index", values, selection, selectionArgs);
                break;
            case 24:
                count = db.update("misc_binary", values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * Queries the given collection URI through the shared ProviderHolder instance rather than a
     * ContentResolver and adds up the length of the data blob in each row. For example, rows of
     * 100 and 250 bytes give count 2 and totalSize 350. Any exception while reading stops the
     * loop, and the totals gathered so far are returned.
     */
    public static DataSummary getDataSummary(Context ctx, Uri table) {
        ContentProvider cp = ProviderHolder.getInstance(ctx);
        Cursor cursor = cp.query(table, null, null, null, null);
        if (cursor == null)
            return null;
        DataSummary summary = new DataSummary();
        int dataColumn = -1;
        try
        {
            byte[] data = null;
            dataColumn = cursor.getColumnIndex("data");
            cursor.getCount();
            while (cursor.moveToNext())
            {
                data = cursor.getBlob(dataColumn);
                summary.totalSize += data.length;
                summary.count += 1;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            // Closed in finally so the cursor is released even when reading a row throws.
            cursor.close();
        }
        return summary;
    }

    /**
     * Removes each regular file in the database directory whose name starts with symc_collector.,
     * which matches the main file and any side files such as -wal or -shm. Nothing happens when
     * the main file does not exist. A file whose delete throws is marked with deleteOnExit
     * instead.
     */
    public static void deleteDatabaseFiles(Context ctx) {
        File dbFile = ctx.getDatabasePath(DatabaseHelper.DATABASE_NAME);
        if (dbFile.exists())
        {
            File[] files = dbFile.getParentFile().listFiles();
            if (files != null)
            {
                for (File file : files)
                    if (file.isFile() && (file.getName().startsWith("symc_collector.")))
                        try
                        {
                            file.delete();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            try
                            {
                                file.deleteOnExit();
                            } catch (Exception g)
                            {
                            }
                        }
            }
        }
    }

    /**
     * Adds up file lengths using the same prefix match as deleteDatabaseFiles, so WAL and journal
     * files count toward the total; returns 0 when the main database file is missing.
     */
    public static long getDatabaseSize(Context ctx) {
        long dbSize = 0;
        File dbFile = ctx.getDatabasePath(DatabaseHelper.DATABASE_NAME);
        if (dbFile.exists())
        {
            File[] files = dbFile.getParentFile().listFiles();
            if (files != null)
            {
                for (File file : files)
                    if (file.isFile() && file.getName().startsWith("symc_collector."))
                    {
                        dbSize += file.length();
                    }
            }
        }
        return dbSize;
    }

    /**
     * Runs SQLite VACUUM on the writable database to rebuild the file and give back free pages. An
     * SQLException is printed and swallowed, so callers get no sign of failure.
     */
    public final void vacuum() {
        SQLiteDatabase db = null;
        try
        {
            db = dbHelper.getWritableDatabase();
            db.execSQL("VACUUM");
        } catch (SQLException sqle)
        {
            sqle.printStackTrace();
        }
    }
}
