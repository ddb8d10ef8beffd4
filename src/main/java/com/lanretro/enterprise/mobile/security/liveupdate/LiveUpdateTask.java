/*
 * Event task that starts an update through LiveUpdateController. matches reports the task as due
 * only when updates and manual user checks are both enabled and more time has passed since the
 * last recorded success than the configured interval allows. execute first asks the controller
 * whether an update may be scheduled. If no update is scheduled yet, it clears the network-trigger
 * flag and waits for a running scan before calling performUpdate. The settings object is fetched
 * once, in the constructor.
 */
package com.lanretro.enterprise.mobile.security.liveupdate;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.common.Callback;
import com.lanretro.enterprise.mobile.security.common.EventTask;
import com.lanretro.enterprise.mobile.security.common.ScanPeriod;
import com.lanretro.enterprise.mobile.security.core.LiveUpdateStatus;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.scan.ScanManager;

public final class LiveUpdateTask implements Callback, EventTask {
	private Context context = null;
	private LiveUpdateStatus sessionSettings = null;

	public LiveUpdateTask(Context context) {
		this.context = context;
		this.sessionSettings = SettingsManager.getInstance()
				.getUpdateSettings();
	}

	@Override
	public void execute() {
		LiveUpdateController controller = LiveUpdateController.getInstance();

		if (!controller.canScheduleUpdate(this.context)) {
			PolicyLog.logDebug("LiveUpdate skips for this time.");
		} else {
			if (!controller.isScheduled()) {
				this.sessionSettings.setTriggerOnNetworkAvailable(Boolean.valueOf(false));
			}
			if (!controller.isScheduled()) {
				// Waits at most four one-minute sleeps and stops early once the scan ends. An
				// interrupted sleep is ignored and the countdown continues.
				for (int nWaitCounter = 4; nWaitCounter > 0
						&& ScanManager.getInstance().isScanning(); nWaitCounter--) {
					try {
						Thread.sleep(60000L);
					} catch (Exception ignored) {
					}
				}
			}
			controller.performUpdate(this.context);
		}
	}

	@Override
	public boolean matches(int action) {
		if ((this.sessionSettings.getLiveupdateEnabled())
				&& (this.sessionSettings.getManualUserCheckEnabled())) {
			int scheduleInterval = this.sessionSettings.getScheduleInterval();
			long occurrence = this.sessionSettings.getSuccessUpdateTime();

			// Math.abs makes a success time in the future count by its distance as well. The
			// period is multiplied by 1000 to compare in milliseconds, so a period of 3600 gives
			// 3,600,000.
			return Math.abs(System.currentTimeMillis() - occurrence) > ScanPeriod
					.indexToPeriod(scheduleInterval) * 1000L;
		}
		return false;
	}

	@Override
	public int getPriority() {
		return 4;
	}
}
