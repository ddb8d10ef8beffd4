package com.lanretro.smrs.collector.tasks.startup;

import android.content.Context;
import android.content.pm.PackageManager;

import com.lanretro.smrs.collector.apps.CollectorUtil;
import com.lanretro.smrs.collector.tasks.BaseTask;
import com.lanretro.smrs.collector.tasks.TaskParams;

import java.util.Map;

/**
 * Adds calls newer than the stored max id to the running incoming and outgoing counters.
 */
public final class CallLogCounterTask extends BaseTask
{ @Override protected final void execute(Context context, TaskParams params)
  { if(context.checkCallingOrSelfPermission("android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED)
    { // each query returns the highest call id ("maxId") and a call count ("count")
      Map outgoing = CollectorUtil.getOutgoingCallStats(context,
        CollectorUtil.getSettingLong(context, "call_outgoing_max_id", 0).longValue());
      long outgoingMaxId = (Long) outgoing.get("maxId");
      // A zero max id keeps the stored one, so the next query starts from the same id.
      if(outgoingMaxId != 0)
       CollectorUtil.setSettingLong(context, "call_outgoing_max_id", outgoingMaxId);
      // The counter accumulates across runs until finishCollect in RuntimeInfoTask resets it to
      // zero.
      CollectorUtil.setSettingLong(context, "call_outgoing_COUNT",
        ((Long) outgoing.get("count")).longValue()
        + CollectorUtil.getSettingLong(context, "call_outgoing_COUNT", 0).longValue());
      Map incoming = CollectorUtil.getIncomingCallStats(context,
        CollectorUtil.getSettingLong(context, "call_incoming_max_id", 0).longValue());
      long incomingMaxId = (Long) incoming.get("maxId");
      if(incomingMaxId != 0)
       CollectorUtil.setSettingLong(context, "call_incoming_max_id", incomingMaxId);
      CollectorUtil.setSettingLong(context, "call_incoming_COUNT",
        ((Long) incoming.get("count")).intValue()
        + CollectorUtil.getSettingLong(context, "call_incoming_COUNT", 0).longValue());
    }
  }
}
