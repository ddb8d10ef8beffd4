/*
 * Opens the activitylog.db SQLite database through a single shared instance that holds one
 * troubleshoot table and one event table. getStore hands callers the EventStore of either table.
 * On first creation both tables are made, and on any version change both are dropped and rebuilt.
 */
package com.lanretro.enterprise.mobile.security.activitylog;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanretro.enterprise.mobile.security.common.CommonUtils;

public final class ActivityLogDatabase extends SQLiteOpenHelper {
  private static ActivityLogDatabase instance = null;
  private static final int VERSION = 1;
  private TroubleshootTable troubleshootTable = null;
  private EventTable eventTable = null;

  private ActivityLogDatabase(Context context) {
    super(context, "activitylog.db", null, VERSION);
    troubleshootTable = new TroubleshootTable();
    eventTable = new EventTable();
  }

  public static ActivityLogDatabase getInstance() {
    if (instance == null) {
      // Built lazily on first use, with the application context so no caller's context is held.
      instance = new ActivityLogDatabase(CommonUtils.getAppContext());
    }

    return instance;
  }

  public final EventStore getStore(boolean troubleshooting) {
    return (troubleshooting) ? troubleshootTable.getStore() :
                                eventTable.getStore();
  }

  @Override
  public final void onCreate(SQLiteDatabase db) {
    db.execSQL(troubleshootTable.getCreateTableSql());
    db.execSQL(eventTable.getCreateTableSql());
  }

  @Override
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Any version change drops both tables before recreating them, so all stored logs are lost.
    db.execSQL(eventTable.getDropTableSql());
    db.execSQL(troubleshootTable.getDropTableSql());
    onCreate(db);
  }
}
