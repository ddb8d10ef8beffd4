/*
 * Callbacks sent for each updated item and when a scan starts, finishes or is cancelled.
 */
package com.lanretro.enterprise.mobile.security.scan;

public interface ScanListener
{ 
  public abstract void onItemUpdated(ScanItem item);
  public abstract boolean onScanStarted(Object data);
  public abstract boolean onScanFinished(Object data);
  public abstract boolean onScanCancelled(Object data);
}
