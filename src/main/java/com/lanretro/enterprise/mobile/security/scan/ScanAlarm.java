/*
 * Triggers a scheduled malware scan when the schedule says one is due. matches gives the decision
 * from the threat settings and the last scan time, and execute starts the scan and logs an alert.
 */
package com.lanretro.enterprise.mobile.security.scan;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.common.EventTask;
import com.lanretro.enterprise.mobile.security.common.ScanPeriod;
import com.lanretro.enterprise.mobile.security.core.MalwareSettings;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;

public final class ScanAlarm implements EventTask
{

  private Context context = null;
  private MalwareSettings settings = SettingsManager.getInstance().getThreatSettings();

  public ScanAlarm(Context context)
  {
    this.context = context;
  }

  @Override
  public final void execute()
  {
    CommonUtils.startDefaultMalwareScan(context);
    PolicyLog.logAlert(context, 1,"ScanAlarm try to trigger a schedule scan");
  }

  @Override
  public final boolean matches(int action)
  {
    // Due only when both the function and the schedule are on, and more time has passed since the
    // last scan than the period for the frequency index. For example, a period of 3600 seconds is
    // a 3,600,000 ms threshold, and a scan 7,200,000 ms ago passes it. Math.abs lets a last-scan
    // time in the future also count by its distance.
    if (settings.isFunctionEnabled() && settings.isScheduleEnabled())
    {
    	int freq = settings.getScheduleFrequency();
    	long ts = settings.getLastScanTimestamp();
        long nowTs = System.currentTimeMillis();
        //convert seconds to milliseconds
        return (Math.abs(nowTs - ts) > (ScanPeriod.indexToPeriod(freq) * 1000L));
    }
    
    return false;
  }

  @Override
  public final int getPriority()
  {
    return 6;
  }
}
