package com.lanretro.enterprise.mobile.security.scan;

/**
 * SingleItemScanTask stores the result of accept in the item's detected flag.
 */
public interface ScanFilter
{
  public boolean accept(ScanItem item);
}
