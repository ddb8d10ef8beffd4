/*
 * Turns scan callbacks into ScanManager state, UI refresh broadcasts, sync status and activity-log
 * events, split by the mode fixed at construction. In full-scan modes (1, 3–7) it resets and
 * counts progress, stores detected items, and restores ScanManager flags on finish or cancel. In
 * mode 2 a detected item is stopped through restartPackage, reported and stored at once.
 * onScanFinished always ends with updateScanFlags, which keeps the reminder alarm armed while
 * items remain. The progress counter belongs to this instance, so one handler serves one scan.
 */
package com.lanretro.enterprise.mobile.security.scan.impl;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.ScreenController;
import com.lanretro.enterprise.mobile.security.activitylog.ActivityLogDatabase;
import com.lanretro.enterprise.mobile.security.activitylog.EventTable;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.common.UIRefreshReceiver;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.notification.SyncController;
import com.lanretro.enterprise.mobile.security.scan.ScanFacade;
import com.lanretro.enterprise.mobile.security.scan.ScanItem;
import com.lanretro.enterprise.mobile.security.scan.ScanListener;
import com.lanretro.enterprise.mobile.security.scan.ScanManager;
import com.lanretro.enterprise.mobile.security.scan.ScanUtils;
import com.lanretro.enterprise.mobile.security.util.StringResources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ScanResultHandler implements ScanListener {
	
	private final Context context;
	private int scanMode = 0;
	private int progress = 0;

	public ScanResultHandler(Context context, int mode) {
		this.progress = 0;
		this.context = context;
		this.scanMode = mode;
	}
	
	/**
	 * Busy and running are set, and the alarm scheduled, only when items are held, the reminder is
	 * on and the prompt interval is positive. For example, an interval of 0 clears both flags even
	 * with threats held.
	 */
	private void updateScanFlags() {
		if (ScanManager.getInstance().getItems(context).size() > 0
				&& SettingsManager.getInstance().getThreatSettings()
						.isThreatRemovalReminderEnabled()
				&& SettingsManager
						.getInstance()
						.getThreatSettings()
						.getThreatPromptInterval() > 0) {
			ScanManager.getInstance().setBusy(true);
			ScanManager.getInstance().setRunning(true);
			CommonUtils.scheduleMalwareAlarm(context);
		} else {
			ScanManager.getInstance().setBusy(false);
			ScanManager.getInstance().setRunning(false);
		}
	}

	/**
	 * The activity store is trimmed before events are built. Items whose priority is not 1, 2 or 3
	 * produce no event. A null or threat-free list still calls sendPolicies, with an empty batch.
	 */
	private void reportThreats(List<ScanItem> items) {
		List<ContentValues> events = new ArrayList<ContentValues>();
		ActivityLogDatabase.getInstance().getStore(false).trim();
		if (items != null) {
			Iterator<ScanItem> iter = items.iterator();
			while (iter.hasNext()) {
				ScanItem item = iter.next();
				switch (item.getPriority()) {
				case 1:
					events.add(EventTable.createValues(1,
							1,
							1011,
							ScanUtils.buildNameVersionXml(
									item.getPackageName(),
									item.getVersionName()),
							StringResources.getFormattedString(context,
									R.string.malware_log_scan_riskfound_whitelist,
									item.getPackageName())));
					break;
				case 2:
					// Priority 2 splits by type: installed packages (type 1) log code 1012, and
					// anything else is logged as a file with code 1013.
					if (item.type == 1) {
						events.add(EventTable.createValues(1,
								1,
								1012,
								ScanUtils.buildNameVersionXml(
										item.getPackageName(),
										item.getVersionName()),
								StringResources.getFormattedString(
										context,
										R.string.malware_log_scan_riskfound_malware_apk,
										item.getPackageName())));
					} else {
						events.add(EventTable.createValues(1,
								1,
								1013,
								ScanUtils.buildNameVersionXml(
										item.getPackageName(),
										item.getVersionName()),
								StringResources.getFormattedString(
										context,
										R.string.malware_log_scan_riskfound_malware_file,
										item.getPackageName())));
					}
					break;
				case 3:
					events.add(EventTable.createValues(1,
							1,
							1014,
							ScanUtils.buildNameVersionXml(
									item.getPackageName(),
									item.getVersionName()),
							StringResources.getFormattedString(context,
									R.string.malware_log_scan_riskfound_blacklist,
									item.getPackageName())));
					break;
				default:
					break;
				}
			}
		}
		PolicyLog.sendPolicies(false, events);
	}

	private void sendScanFinished() {
		// The plain refresh branch needs a mode other than 3, no single-item detection marked
		// active, and, in mode 6, no held items. So mode 3 always takes the other branch, as does
		// mode 6 with 2 items still held.
		if (scanMode != 3
				&& !ScanManager.getInstance().isActive()
				&& (scanMode != 6 || ScanManager
						.getInstance().getItems(context).size() <= 0)) {
			Intent intent = new Intent(UIRefreshReceiver.getRefreshAction(context));
			intent.putExtra("status",
					3);
			intent.putExtra("refresh_type", 3);
			// When visible results exist, the sync state is reset to (3, 2) and the UI is told to
			// show the result. Otherwise only the status is set to 3.
			if (ScanFacade.getInstance().countVisible(context) > 0) {
				SyncController.getInstance().resetState();
				SyncController.getInstance()
						.applyState(3, 2, null);
				intent.putExtra("show_result", true);
			} else {
				SyncController.getInstance().setStatus(
						3);
				intent.putExtra("show_result", false);
			}
			context.sendBroadcast(intent);
			CommonUtils.sendRefreshBroadcast(context);
		} else {
			Intent intent = new Intent(UIRefreshReceiver.getRefreshAction(context));
			intent.putExtra("status",
					3);
			intent.putExtra("refresh_type", 3);
			context.sendBroadcast(intent);
			// The other branch also passes result code 65537 to ScreenController with new-task and
			// clear-top flags, then sets sync state (3, 3) or clears the status flag depending on
			// the visible count.
			Intent subIntent = new Intent();
			subIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			ScreenController.getInstance().onActivityResult(
					65537, subIntent);
			if (ScanFacade.getInstance().countVisible(context) > 0) {
				SyncController.getInstance().resetState();
				SyncController.getInstance()
						.applyState(3, 3, null);
			} else {
				SyncController.getInstance().setStatusFlag(false);
			}
		}
	}

	@Override
	public final void onItemUpdated(ScanItem item) {
		switch (scanMode) {
		case 1:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			// During a full scan only items that count progress advance it, and detected items are
			// added with false.
			if (item.detected) {
				ScanManager.getInstance().addItem(context, item, false);
			}
			if (item.countsProgress) {
				progress++;
				ScanManager.getInstance().setProgress(progress);
				// Refresh local UI
				Intent intent = new Intent(CommonUtils.getPackageKey(
						context, ".ui_refresh"));
				intent.putExtra("status",
						2);
				intent.putExtra("scan_progress",
						progress);
				intent.putExtra("scan_title",
						item.getPackageName());
				intent.putExtra("refresh_type", 3);
				context.sendBroadcast(intent);
			}
			break;
		case 2:
			// A single-space label counts as unset and is filled from the installed package label
			// before any use.
			if (item != null) {
				if(item.getLabel().equals(" ")) {
					item.setLabel(ScanUtils.getAppLabel(context, item.getPackageName()));
				}
				if (item.detected) {
					String packageName =item.getPackageName();
					if (packageName != null) {
						// restartPackage needs a permission. A SecurityException is logged and the
						// item is still reported and stored.
						try {
							ActivityManager am = (ActivityManager) context
									.getSystemService(Context.ACTIVITY_SERVICE);
							am.restartPackage(packageName);
						} catch (SecurityException se) {
							PolicyLog.logErrorMessage(context, 1,context.getString(R.string.log_malware_kill_app_fail));
						}
					}
					ScanUtils.sendScanResult(context, item);
					// Setting active makes onScanFinished call sendScanFinished, which then takes
					// its second branch because isActive is true. The item is added with true,
					// unlike full-scan detections.
					ScanManager.getInstance().setActive(true);
					ScanManager.getInstance().addItem(context, item, true);
					SyncController.getInstance().resetState();
					SyncController.getInstance().applyState(
							3,
							3,
							item.getLabel());
				} else {
					SyncController.getInstance().setStatusFlag(false);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public final boolean onScanStarted(Object obj) {
		switch (scanMode) {
		case 1:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			// Full-scan modes reset progress to 0 and broadcast status 1. Mode 2 only sets sync
			// state (2, 1). In every mode, active is cleared afterwards, so only a detection in
			// this scan can set it again.
			progress = 0;
			ScanManager.getInstance().setProgress(progress);
			SyncController.getInstance().applyState(
					2, 0, null);
			Intent intent = new Intent(CommonUtils.getPackageKey(
					context, ".ui_refresh"));
			intent.putExtra("status",
					1);
			intent.putExtra("refresh_type", 3);
			context.sendBroadcast(intent);
			break;
		case 2:
			SyncController.getInstance().applyState(
					2,
					1, null);
			break;
		default:
			break;
		}
		ScanManager.getInstance().setActive(false);

		return true;
	}

	@Override
	public final boolean onScanFinished(Object obj) {
		if (scanMode == 3
				|| scanMode == 4
				|| scanMode == 1
				|| scanMode == 5
				|| scanMode == 6
				|| scanMode == 7) {
			// Full scans record the finish time and restore the ScanManager flags, then report
			// every item getItems returns, read after commitPending and persistSettings.
			long now = System.currentTimeMillis();
			SettingsManager.getInstance().getThreatSettings()
					.setLastScanTimestamp(now);
			ScanManager.getInstance().commitPending(context);
			ScanManager.getInstance().persistSettings(context);
			ScanManager.getInstance().setPaused(false);
			ScanManager.getInstance().setAutoScan(true);
			ScanManager.getInstance().setScanning(false);
			ScanManager.getInstance().setSilent(true);
			ScanManager.getInstance().setFirstRun(false);
			ScanManager.getInstance().setProgress(0);

			reportThreats(ScanManager.getInstance().getItems(context));

			// Send scan finished
			sendScanFinished();

			PolicyLog.logInfoMessage(context, 1,
					StringResources.getStringOrEmpty(context,
							R.string.log_malware_scan_run_end));
		} else if (scanMode == 2) {
			// In mode 2 the argument must be a ScanItem or null, or the cast throws
			// ClassCastException.
			ScanItem item = (ScanItem) obj;
			ScanManager manager = ScanManager.getInstance();
			int total = manager.getItemCount();
			// The total count restarts at 1 when no scan is running and no items are held; otherwise it
			// grows by 1 per single-item scan.
			if (!manager.isScanning() && total <= 0) {
				manager.setTotalCount(1);
			} else {
				manager.setTotalCount(manager.getTotalCount() + 1);
			}
			if (item != null) {
				if (!item.detected) {
					String logStrFormat = StringResources
							.getFormattedString(
									context,
									R.string.log_malware_real_scan_clean,
									ScanUtils.getAppLabel(context,
											item.getPackageName()));
					PolicyLog.logInfoMessage(context, 1,
							logStrFormat);
				} else {
					List<ScanItem> pendingThreats = new ArrayList<ScanItem>();
					pendingThreats.add(item);
					reportThreats(pendingThreats);
				}
			}
			// The finish broadcast goes out only when onItemUpdated marked a detection in this
			// scan. Clean single-item scans send none.
			if (manager.isActive()) {
				sendScanFinished();
			}
		}

		// Reached in every mode, unknown modes included, so the busy and running flags always
		// reflect the held items after a finish.
		updateScanFlags();

		PolicyLog.logInfoCode(context, 1,
				1003, "",
				R.string.malware_log_scan_finished);

		return true;
	}

	@Override
	public final boolean onScanCancelled(Object obj) {
		// A cancelled full scan records no timestamp and reports no threats. It restarts live
		// update, broadcasts status 4, and clears the sync status flag only when policy is
		// enabled. Mode 2 cancellations change nothing.
		if (scanMode == 3
				|| scanMode == 4
				|| scanMode == 1
				|| scanMode == 5
				|| scanMode == 6
				|| scanMode == 7) {
			ScanManager.getInstance().setScanning(false);
			ScanManager.getInstance().setSilent(true);
			ScanManager.getInstance().setAutoScan(true);
			CommonUtils.startLiveUpdate();
			Intent intent = new Intent(CommonUtils.getPackageKey(
					context, ".ui_refresh"));
			intent.putExtra("status",
					4);
			intent.putExtra("refresh_type", 3);
			context.sendBroadcast(intent);
			SyncController.getInstance();
			if (SyncController.isPolicyEnabled()) {
				SyncController.getInstance().setStatusFlag(false);
			}
			ScanManager.getInstance().setFirstRun(false);
			updateScanFlags();
		}

		return true;
	}

}
