package com.lanretro.enterprise.mobile.security.scan;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;

public final class ScanTask2 extends ScanStep
{

  private ScanItem target = null;
  
  public ScanTask2(Context context, ScanNotifier runner, ScanItem target)
  {
    super(context, runner);
    this.target = target;
  }

  /**
   * Calling this always fires notifyScanStarted, so every call counts as a scan start.
   */
  @Override
  public final boolean isReady()
  {
    runner.notifyScanStarted(null);
    return true;
  }

  /**
   * Runs the whole scan synchronously: start, filter the single target, then finish. The runner
   * needs a filter whenever target is non-null.
   */
  @Override
  public final void reset()
  {
    if (isReady())
    {
      PolicyLog.logInfoCode(context, 1,
              1002,"",R.string.malware_log_scan_processing);

      if (target != null)
      {
        target.stored = (runner.getFilter().accept(target));
        runner.notifyItemUpdated(target);
      }

      // Called for its side effect of sending the finished notification. Its return value is
      // ignored.
      isActive();
    }
  }

  @Override
  public final boolean isActive()
  {
    runner.notifyScanFinished(target);
    return true;
  }

}
