/*
 * Describes one log table: its column names and types, its CREATE and DROP statements, and the row
 * values for a new event. Each table creates one EventStore and hands it this table. The store's
 * SQL then goes to whatever getTableName returns, which lets a subclass reuse it under another
 * name.
 */
package com.lanretro.enterprise.mobile.security.activitylog;

import android.content.ContentValues;

import java.util.Hashtable;

public class EventTable {
  /**
   * Static and shared by all instances; each constructor puts the same entries again.
   */
  private static Hashtable COLUMN_TYPES = new Hashtable();

  static final String[] COLUMNS = { "_id", "time", "type", "uploaded", "module", "action", "content", "description" };
  private EventStore store = null;

  public EventTable() {
    COLUMN_TYPES.put("_id", "INTEGER");
    COLUMN_TYPES.put("time", "INTEGER");
    COLUMN_TYPES.put("type", "INTEGER");
    COLUMN_TYPES.put("uploaded", "INTEGER");
    COLUMN_TYPES.put("module", "INTEGER");
    COLUMN_TYPES.put("action", "INTEGER");
    COLUMN_TYPES.put("content", "TEXT");
    COLUMN_TYPES.put("description", "TEXT");
    this.store = new EventStore(this);
  }

  /**
   * No _id is set, so SQLite assigns it. uploaded is false, which Android binds as 0, so the new
   * row matches the uploaded = 0 query.
   */
  public static ContentValues createValues(int type, int moduleId, int actionId, String content, String description) {
    ContentValues values = new ContentValues();
    values.put("time", Long.valueOf(System.currentTimeMillis()));
    values.put("type", Integer.valueOf(type));
    values.put("uploaded", Boolean.valueOf(false));
    values.put("module", Integer.valueOf(moduleId));
    values.put("action", Integer.valueOf(actionId));
    values.put("content", content);
    values.put("description", description);
    return values;
  }

  /**
   * Returns null for an unknown column, and for every column before any EventTable has been
   * constructed.
   */
  public static String getColumnType(String column) {
    return (String)COLUMN_TYPES.get(column);
  }

  public final String getCreateTableSql() {
    // _id INTEGER PRIMARY KEY makes it the SQLite rowid, which EventStore orders by when trimming.
    return new StringBuffer().append("CREATE TABLE IF NOT EXISTS ").append(getTableName()).append(" (").append("_id").append(" INTEGER PRIMARY KEY,").append("time").append(" INTEGER,").append("type").append(" INTEGER,").append("uploaded").append(" INTEGER,").append("module").append(" INTEGER,").append("action").append(" INTEGER,").append("content").append(" TEXT,").append("description").append(" TEXT").append(");").toString();
  }

  public String getTableName() {
    return "events";
  }

  public final String getDropTableSql() {
    return "DROP TABLE IF EXISTS " + getTableName();
  }

  public final EventStore getStore() {
    if (this.store == null) {
      this.store = new EventStore(this);
    }
    return this.store;
  }
}
