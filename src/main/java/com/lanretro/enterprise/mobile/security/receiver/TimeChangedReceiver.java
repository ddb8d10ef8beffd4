/*
 * When the clock changes on an enrolled device, reschedules time-based work. Collector alarms are
 * redone if the collector is enabled, the command, policy and inventory intervals are reported to
 * AlarmScheduler as changed, and a time-change warning is logged.
 */
package com.lanretro.enterprise.mobile.security.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.collector.CollectorAlarms;
import com.lanretro.enterprise.mobile.security.common.AlarmScheduler;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.smrs.collector.SmrsCollector;

public class TimeChangedReceiver extends BroadcastReceiver {

	public TimeChangedReceiver() {}

	@Override
	public void onReceive(Context ctxt, Intent intent) {
	    if(!SettingsManager.getInstance().getGlobalSettings().getEnrollment())
	    {
	        return;
	    }
	    
		if(SmrsCollector.isEnabled(ctxt))
		{
			// Cancelling first means the reschedule starts from no alarms rather than adding to
			// the old set.
			CollectorAlarms.cancelAlarms(ctxt);
			CollectorAlarms.scheduleAlarms(ctxt);
		}
		
		// All three interval keys are reported as changed at once, since a clock change affects
		// each of them.
		String changedKey[] = new String[3];
		changedKey[0] = "commandIntervalChanged";
		changedKey[1] = "policyIntervalChanged";
		changedKey[2] = "inventoryIntervalChanged";
		AlarmScheduler.onSettingsChanged(ctxt, changedKey);
		PolicyLog.logWarnIfEnabled(ctxt, 6, R.string.time_change);			
	}

}
