/*
 * Reacts to connectivity broadcasts. Every broadcast is first reported to CommandValidator. When
 * the network in the intent is connected, it may start a live update and, on unenrolled devices, a
 * log upload.
 */
package com.lanretro.enterprise.mobile.security.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.common.BackgroundRunner;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.core.AgentStatus;
import com.lanretro.enterprise.mobile.security.core.LiveUpdateStatus;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.network.CommandValidator;
import com.lanretro.enterprise.mobile.security.network.LogUploadTask;

public class ConnectivityReceiver extends BroadcastReceiver {

	public ConnectivityReceiver() {}

	@Override
	public void onReceive(Context ctxt, Intent intent) {
		// Runs before any check, so the validator also hears about disconnects and the case where
		// no ConnectivityManager is available.
		CommandValidator.getInstance().onConnectivityChanged();
		ConnectivityManager cm = (ConnectivityManager)ctxt.getSystemService("connectivity");
		if(cm == null) {
			return;
		}
		// The connection state comes from the broadcast's networkInfo extra; a missing extra
		// counts as disconnected.
		android.net.NetworkInfo networkinfo = intent.getParcelableExtra("networkInfo");
		if(networkinfo != null && networkinfo.isConnected())
		{
			AgentStatus agentsetting = SettingsManager.getInstance().getGlobalSettings();
			LiveUpdateStatus liveupdatesettings = SettingsManager.getInstance().getUpdateSettings();
			// The update service starts only when the device is enrolled and the network trigger,
			// live update and manual user check flags are all set. setPackage keeps the intent
			// inside this app.
			if(SettingsManager.getInstance().getGlobalSettings().getEnrollment() && liveupdatesettings.getTriggerOnNetworkAvailable() && liveupdatesettings.getLiveupdateEnabled() && liveupdatesettings.getManualUserCheckEnabled())
			{
				Intent i = new Intent("com.lanretro.enterprise.mobile.security.liveupdate.doupdate");
				i.setPackage(ctxt.getPackageName());
				ctxt.startService(i);
				PolicyLog.logInfoCode(ctxt, 4, 4019, "", R.string.log_liveupdate_redo_after_failed);
			}
			if(!agentsetting.getEnrollment())
			{
				// An upload needs a non-empty account id and no upload already running, and it
				// runs off the receiver's thread.
				if(!TextUtils.isEmpty(CommonUtils.getAccountId()) && !LogUploadTask.isRunning()) {
					LogUploadTask task = new LogUploadTask(ctxt, true);
					BackgroundRunner.runInBackground(task, "LogUploadHandler");
				}
			}
		} else
		{
			PolicyLog.logDebug("Network disconnected.");
		}
	}

}
