package com.lanretro.smrs.collector.tasks.startup;

import android.content.Context;
import android.util.Log;

import com.lanretro.smrs.collector.apps.CollectorUtil;
import com.lanretro.smrs.collector.tasks.BaseTask;
import com.lanretro.smrs.collector.tasks.TaskParams;

/**
 * Runs on a clock change. LogcatTask drops crash lines older than the logcat start time, so a
 * start time left ahead of the new clock is brought back to now.
 */
public final class BootTask extends BaseTask
{ @Override protected final void execute(Context context, TaskParams params)
  { long now = System.currentTimeMillis();
    if(CollectorUtil.getSettingLong(context, "op_logcat_start", 0).longValue() > now)
    { log(context, Log.INFO, "Clock set back, logcat start time reset");
      CollectorUtil.setSettingLong(context, "op_logcat_start", now);
    }
  }
}
