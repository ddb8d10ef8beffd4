/*
 * Scans one given item synchronously. run sends the scan-started notification and logs the
 * processing message. It then sets the item's detected flag from the runner's filter and reports
 * the update, and finally sends the scan-finished notification carrying that item.
 */
package com.lanretro.enterprise.mobile.security.scan;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;

public final class SingleItemScanTask extends ScanStep
{

  private ScanItem target = null;
  
  public SingleItemScanTask(Context context, ScanNotifier runner, ScanItem target)
  {
    super(context, runner);
    this.target = target;
  }

  /**
   * Calling this always fires notifyScanStarted, so every call counts as a scan start.
   */
  @Override
  public final boolean begin()
  {
    runner.notifyScanStarted(null);
    return true;
  }

  /**
   * Runs the whole scan synchronously: start, filter the single target, then finish. The runner
   * needs a filter whenever target is non-null.
   */
  @Override
  public final void run()
  {
    if (begin())
    {
      PolicyLog.logInfoCode(context, 1,
              1002,"",R.string.malware_log_scan_processing);

      if (target != null)
      {
        // The filter's verdict overwrites detected on the caller's ScanItem object itself, so
        // anyone holding the same reference sees the result.
        target.detected = runner.getFilter().accept(target);
        runner.notifyItemUpdated(target);
      }

      // Called for its side effect of sending the finished notification. Its return value is
      // ignored.
      finish();
    }
  }

  @Override
  public final boolean finish()
  {
    // With a null target the finished notification still fires, carrying null.
    runner.notifyScanFinished(target);
    return true;
  }

}
