/*
 * Passes battery level, scale and status from battery-changed broadcasts to CommonUtils, but only
 * while the device is enrolled.
 */
package com.lanretro.enterprise.mobile.security.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;

public class BatteryReceiver extends BroadcastReceiver {
	public BatteryReceiver() {}

	@Override
	public void onReceive(Context ctxt, Intent intent) {
		if(!SettingsManager.getInstance().getGlobalSettings().getEnrollment()) {
			return;
		}
		if(intent.getAction().equals("android.intent.action.BATTERY_CHANGED")) {
			// Missing extras default to 0, so a broadcast without them passes 0 for level, scale
			// and status unchanged.
			int status = intent.getIntExtra("status", 0);
			int level = intent.getIntExtra("level", 0);
			int scale = intent.getIntExtra("scale", 0);
			CommonUtils.setBatteryState(level, scale, status);
		}		
	}


}
