package com.lanretro.enterprise.mobile.security.scan;

/**
 * ScanTask2 stores the result of accept in the item's stored flag.
 */
public interface ScanFilter
{
  public boolean accept(ScanItem item);
}
