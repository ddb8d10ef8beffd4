/*
 * Forwards collector broadcasts only while both the watch setting and enrollment are on. An
 * ALARM_NOT_WORKING broadcast becomes a start of the collector action carrying the DEBUG code. Any
 * other broadcast, such as COLLECT_DATA or UPLOAD_DATA, is redirected unchanged to
 * CollectorService.
 */
package com.lanretro.enterprise.mobile.security.collector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanretro.enterprise.mobile.security.core.SettingsManager;

public class CollectorReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (SettingsManager.getInstance().getGlobalSettings().getNortonWatchEnabled()
				&& SettingsManager.getInstance().getGlobalSettings().getEnrollment()) {
			if(CollectorAlarms.ACTION_ALARM_NOT_WORKING.equals(intent.getAction())){
				Intent serviceIntent = new Intent(
						CollectorAlarms.INTENT_ACTION_COLLECTOR);
				serviceIntent.setPackage(context.getPackageName());
				serviceIntent.putExtra(CollectorAlarms.COLLECTOR_ARG_KEY,
						CollectorAlarms.COLLECTOR_ARG_DEBUG);
				context.startService(serviceIntent);
			}
			else {
				intent.setClass(context, CollectorService.class);
				context.startService(intent);				
			}
		}
	}

}
