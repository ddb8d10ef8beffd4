/*
 * Reuses the event columns and store logic under the troubleshoot table name.
 */
package com.lanretro.enterprise.mobile.security.activitylog;

public final class TroubleshootTable extends EventTable
{
  public TroubleshootTable()
  {
  }

  @Override
  public final String getTableName()
  {
    return "troubleshoot";
  }
}
