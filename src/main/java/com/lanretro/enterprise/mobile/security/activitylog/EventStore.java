/*
 * Wraps one log table with counting, querying, inserting, marking rows as uploaded, and trimming,
 * all against the shared ActivityLogDatabase instance. cachedCount tracks the row count. It starts
 * at -1, countEvents fills it on the first insert or insertAll, each insert adds one, and trim
 * recounts it. The synchronized methods lock on this store, so each table's store serialises its
 * own writes and count. trim deletes nothing until an insert has loaded the count.
 */
package com.lanretro.enterprise.mobile.security.activitylog;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;

import java.util.Iterator;
import java.util.List;

public final class EventStore
{
  /**
   * A single insert that brings cachedCount to a multiple of this value starts a log upload.
   */
  private static final int MAX_NUMBER_OF_NOT_UPLOADED_LOGS = 500;
  /**
   * The row cap that trim enforces by deleting the rows with the lowest _id.
   */
  private static final int MAX_NUMBER_OF_RECORDS_IN_DB = 4500;
  private static final int MAX_NUMBER_OF_LINE_TO_UPLOAD = 20;
  private EventTable table = null;
  /**
   * -1 means the table has not been counted yet; insert and insertAll load it before first use.
   */
  private int cachedCount = -1;

  EventStore(EventTable table) {
    this.table = (table == null) ? new EventTable() :
                                   table;
  }

  /**
   * Reads the one row of COUNT(*) and returns it, or 0 when the query throws or does not return
   * exactly one row. The cursor is closed in finally.
   */
  private int countEvents() {
    int count = 0;
    Cursor countCursor = null;
    try {
      SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
      queryBuilder.setTables(getTable().getTableName());
      String countCol = "COUNT (*) as " + "count_events";
      String[] colArr = new String[1];
      colArr[0] = countCol;

      countCursor = queryBuilder.query(
                      ActivityLogDatabase.getInstance().getReadableDatabase(),
                      colArr, null, null, null,
                      null, null);
      if (countCursor != null && countCursor.getCount() == 1) {
        countCursor.moveToFirst();
        count = countCursor.getInt(0);
      }
    }
    catch (Exception ex) {
      PolicyLog.logDebugError(ex.getMessage(), ex);
    } finally {
      if (countCursor != null && !countCursor.isClosed())
        countCursor.close();
    }
    return count;
  }

  public final Cursor queryEventsBefore(ActivityLogDatabase db, String id, int offset) {
    SQLiteDatabase readableDatabase = db.getReadableDatabase();
    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    queryBuilder.setTables(getTable().getTableName());
    // With an id, only rows whose _id is at most that id are returned; with null, no filter is
    // applied.
    String where = (id != null) ? "_id <= ?" :
                                    null;
    String[] whereArgs = (id != null) ? new String[] { id } :
                                          null;
    String limit = (offset > 0) ? " _id DESC Limit 0," + offset :
                                    " _id DESC ";
    return queryBuilder.query(readableDatabase, null, where, whereArgs, null,
                               null, limit);
  }

  public final Cursor queryNotUploaded(boolean isTroubleshooting, int count)
  {
    Cursor cursor = null;
    String[] columns = EventTable.COLUMNS;
    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    queryBuilder.setTables(getTable().getTableName());
    String where = "uploaded  = 0";
    String sortOrder = " time DESC ";
    String limit = sortOrder + "Limit 0," + MAX_NUMBER_OF_LINE_TO_UPLOAD;
    cursor = queryBuilder.query(ActivityLogDatabase.getInstance().getReadableDatabase(),
                                    columns, where, null, null,
                                    null, limit);
    return cursor;
  }

  public final EventTable getTable() {
    if (this.table == null) {
      this.table = new EventTable();
    }
    return this.table;
  }

  /**
   * Example: with 499 rows counted, this insert makes cachedCount 500 and 500 % 500 is 0, so an
   * upload starts; the next one starts at 1000.
   */
  public final synchronized void insert(ContentValues values) {
    if (cachedCount == -1) {
      cachedCount = countEvents();
    }

    if (values != null) {
      ActivityLogDatabase.getInstance().getWritableDatabase().insert(getTable().getTableName(),
                                  null, values);
      cachedCount += 1;
      //start a log upload every MAX_NUMBER_OF_NOT_UPLOADED_LOGS inserted records
      if (cachedCount % MAX_NUMBER_OF_NOT_UPLOADED_LOGS == 0) {
        CommonUtils.startUploadLog();
      }
    }
  }

  /**
   * Expects String ids and joins them with commas, so ["3","7"] gives "where _id in (3,7)" and
   * those rows get uploaded = 1. Any failure, including a non-String element, is only logged.
   */
  public final synchronized void markUploaded(List uploadedRecords) {
    if (uploadedRecords == null || uploadedRecords.size() == 0) {
      return;
    }
    try {
      //mark uploaded records
      String ids = (String) uploadedRecords.get(0);
      for (int i = 1; i < uploadedRecords.size(); i++) {
        ids = ids + "," + (String) uploadedRecords.get(i);
      }
      String sqlUpdateNotUploadedToUploaded = " update " +
                                                  getTable().getTableName();

      sqlUpdateNotUploadedToUploaded = sqlUpdateNotUploadedToUploaded +
                                         " set uploaded = " + 1 + " ";
      sqlUpdateNotUploadedToUploaded = sqlUpdateNotUploadedToUploaded +
                                         " where _id in (" + ids + ")";
      ActivityLogDatabase.getInstance().getWritableDatabase().execSQL(sqlUpdateNotUploadedToUploaded);
    }
    catch (Exception e) {
      PolicyLog.logDebug(e.getMessage());
    }
  }

  /**
   * Example: with cachedCount 4620, the 120 rows with the lowest _id are deleted and the count is
   * reloaded from the table. A count of -1 or of at most 4500 deletes nothing.
   */
  public final synchronized void trim()
  {
    //delete the oldest records if the table exceeds the max number in DB
    if (cachedCount > MAX_NUMBER_OF_RECORDS_IN_DB)
    {
      try {
        //Delete the oldest logs beyond MAX_NUMBER_OF_RECORDS_IN_DB
        String sql = "DELETE FROM " + getTable().getTableName() + " WHERE _id IN (SELECT _id FROM " +
                       getTable().getTableName() + " ORDER BY _id ASC LIMIT " + 
                       Integer.toString(cachedCount - MAX_NUMBER_OF_RECORDS_IN_DB) + " ) ";
        ActivityLogDatabase.getInstance().getWritableDatabase().execSQL(sql);
        cachedCount = countEvents();
      } catch (Exception ex) {
        PolicyLog.logDebugError(ex.getMessage(), ex);
      } 
    }
  }

  /**
   * Unlike insert, this never starts an upload, even if the count passes a multiple of 500. The
   * count is loaded before the empty check, so an empty list still initialises it.
   */
  public final synchronized void insertAll(List list) {
    if (cachedCount == -1) {
      cachedCount = countEvents();
    }
    //insert all records
    if (list == null || list.size() == 0) {
      return;
    }
    SQLiteDatabase writableDatabase = ActivityLogDatabase.getInstance().getWritableDatabase();
    String tableName = getTable().getTableName();
    Iterator itor = list.iterator();

    while (itor.hasNext()) {
      ContentValues currentValues = (ContentValues)itor.next();
      writableDatabase.insert(tableName, null, currentValues);
      cachedCount += 1;
    }
  }
}
