package com.lanretro.smrs.collector.tasks.startup;

import android.content.Context;
import android.content.pm.PackageManager;

import com.lanretro.smrs.collector.apps.CollectorUtil;
import com.lanretro.smrs.collector.tasks.BaseTask;
import com.lanretro.smrs.collector.tasks.TaskParams;

import java.util.Map;

/**
 * Adds messages newer than the stored max id to the running incoming and outgoing SMS counters.
 */
public final class SmsCounterTask extends BaseTask
{ @Override protected final void execute(Context context, TaskParams params)
  { if(context.checkCallingOrSelfPermission("android.permission.READ_SMS") == PackageManager.PERMISSION_GRANTED)
    { Map outgoing = CollectorUtil.getOutgoingSmsStats(context,
        CollectorUtil.getSettingLong(context, "sms_out_going_max_id", 0).longValue());
      long outgoingMaxId = (Long) outgoing.get("maxId");
      if(outgoingMaxId != 0)
       CollectorUtil.setSettingLong(context, "sms_out_going_max_id", outgoingMaxId);
      CollectorUtil.setSettingLong(context, "sms_out_going_COUNT",
        ((Long) outgoing.get("count")).longValue()
        + CollectorUtil.getSettingLong(context, "sms_out_going_COUNT", 0).longValue());
      Map incoming = CollectorUtil.getIncomingSmsStats(context,
        CollectorUtil.getSettingLong(context, "sms_incoming_max_id", 0).longValue());
      long incomingMaxId = (Long) incoming.get("maxId");
      if(incomingMaxId != 0)
       CollectorUtil.setSettingLong(context, "sms_incoming_max_id", incomingMaxId);
      CollectorUtil.setSettingLong(context, "sms_incoming_COUNT",
        ((Long) incoming.get("count")).longValue()
        + CollectorUtil.getSettingLong(context, "sms_incoming_COUNT", 0).longValue());
    }
  }
}
