/*
 * Runs one scan, chosen by the "MST_ID" intent extra that the constructor reads once together with
 * the threat settings. execute wires a fresh ScanNotifier to a ScanResultHandler listener and a
 * ScanLookup filter, giving the handler the same mode. In mode 2 it scans a single item built from
 * intent extras through SingleItemScanTask. Modes 1 and 3–7 scan all installed packages through
 * scanInstalledApps, gated by the function switch, ScanManager.isScanning and, in some modes,
 * CommonUtils.isEligible. Any other mode only writes the start log entry.
 */
package com.lanretro.enterprise.mobile.security.scan.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.common.Callback;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.core.MalwareSettings;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.scan.ScanItem;
import com.lanretro.enterprise.mobile.security.scan.ScanManager;
import com.lanretro.enterprise.mobile.security.scan.ScanNotifier;
import com.lanretro.enterprise.mobile.security.scan.ScanTask;
import com.lanretro.enterprise.mobile.security.scan.SingleItemScanTask;

import java.util.ArrayList;
import java.util.List;

public final class ScanDispatcher implements Callback {
	
	private Context context = null;
	private int scanMode = 0;
	private Intent intent = null;
	private MalwareSettings settings = null;

	/**
	 * The intent must be non-null because getIntExtra is called on it. A missing "MST_ID" gives
	 * mode 0, which execute's default branch ignores.
	 */
	public ScanDispatcher(Context context, Intent intent) {
		this.scanMode = 0;
		this.intent = null;
		this.settings = null;
		this.context = context;
		this.intent = intent;
		this.scanMode = intent.getIntExtra("MST_ID",
				0);
		this.settings = SettingsManager.getInstance().getThreatSettings();
	}
	
	/**
	 * Builds one flagged type 1 item per installed package, read with signatures. Auto-scan is
	 * turned off before the task starts. The targets argument becomes the task's scan targets: 17
	 * with SD card scanning on, 1 without.
	 */
	private void scanInstalledApps(ScanNotifier runner, int targets) {
		ScanManager.getInstance().setAutoScan(false);
		List<PackageInfo> packageInfos = CommonUtils.getInstalledPackagesWithSignatures(
				context, PackageManager.GET_SIGNATURES);
		List<ScanItem> items = new ArrayList<ScanItem>();
		for (PackageInfo pkg : packageInfos) {
			ScanItem newItem = new ScanItem();
			newItem.attachPackageInfo(pkg, context);
			newItem.type = 1;
			// Marking every package as counting progress makes ScanResultHandler.onItemUpdated
			// advance and broadcast progress once per package.
			newItem.countsProgress = true;
			items.add(newItem);
		}
		ScanTask installedAppsTask = new ScanTask(context,
				runner, scanMode);
		installedAppsTask.setPackages(items);
		installedAppsTask.setTargets(targets);
		installedAppsTask.run();
	}

	@Override
	public final void execute() {
		// Code 1001 is logged before any mode or settings check, so disabled or unknown modes
		// still leave a "scan began" entry.
		PolicyLog.logWarnCodeIfEnabled(context, 1,
				1001, "",
				R.string.malware_log_scan_began);
		ScanNotifier runner = new ScanNotifier();
		ScanResultHandler callback = new ScanResultHandler(context, scanMode);
		ScanLookup lookup = new ScanLookup(context);
		runner.addListener(callback);
		runner.setFilter(lookup);
		switch (scanMode) {
		case 1:
			if (settings.isFunctionEnabled() && settings.isScheduleEnabled()
					&& !ScanManager.getInstance().isScanning()) {
				// When the device is not eligible, no scan runs and only code 1005 is logged.
				// Unlike mode 6, no alarm is scheduled to retry.
				if (CommonUtils.isEligible()) {
					if (settings.isScheduleEnabled()) {
						scanInstalledApps(
								runner,
								settings.isSdCardScanEnabled() ? 17
										: 1);
					}
				} else	 {
					PolicyLog.logWarnCodeIfEnabled(context, 1,
							1005, "",
							R.string.malware_log_scan_batterystopped);
				}
			}
			break;
		case 2:
			// Mode 2 does not check isScanning, so a single-item scan can run while a full scan is
			// in progress.
			if (settings.isFunctionEnabled()) {			
				PolicyLog.logInfo(context, 1,
						R.string.malware_log_scan_type_installapk);
				ScanItem item = new ScanItem();
				// Without the "scan_packge_info" extra, the item keeps its defaults and only its
				// type is taken from the intent.
				if (intent.hasExtra("scan_packge_info")) {
					PackageInfo pkgInfo = intent
							.getParcelableExtra("scan_packge_info");
					PackageManager pckManager = context.getPackageManager();
					if (pkgInfo != null) {
						PolicyLog.logAlert(context, 1,
								"app name:\t"
										+ pckManager.getApplicationLabel(
												pkgInfo.applicationInfo)
												.toString());
						PolicyLog
								.logAlert(
										context,
										1,
										"package name:\t"
												+ pkgInfo.applicationInfo.packageName);
						PolicyLog
								.logAlert(context, 1,
										"source dir:\t"
												+ pkgInfo.applicationInfo.sourceDir);
						item.attachPackageInfo(pkgInfo, context);
						// The label is overwritten only when the package manager returns a
						// non-null label. Otherwise the item keeps whatever label
						// attachPackageInfo set.
						if (pckManager.getApplicationLabel(
								pkgInfo.applicationInfo) != null) {
							item.setLabel(pckManager.getApplicationLabel(
									pkgInfo.applicationInfo).toString());
						}
					}
				}					
				// A missing "scan_type" gives -1, which matches none of ScanLookup.accept's
				// branches, so that filter returns false for the item.
				int type = intent.getIntExtra("scan_type", -1);
				item.type = type;
				SingleItemScanTask singleFileTask = new SingleItemScanTask(context,
						runner, item);
				singleFileTask.run();
			}				
			break;
		case 3:
			if (settings.isFunctionEnabled()
					&& !ScanManager.getInstance().isScanning()) {
				scanInstalledApps(runner,
						settings.isSdCardScanEnabled() ? 17
								: 1);
			}
			break;
		case 4:
			if (settings.isFunctionEnabled()
					&& !ScanManager.getInstance().isScanning()) {
				if (CommonUtils.isEligible()) {
					// Auto-scan is switched off even when SD card scanning is off. In that case no
					// task runs and nothing in this class turns auto-scan back on.
					ScanManager.getInstance().setAutoScan(false);
					// Mode 4 scans only with SD card scanning enabled, and always with targets 17.
					if (settings.isSdCardScanEnabled()) {
						scanInstalledApps(runner, 17);
					}
				} else {
					PolicyLog.logWarnCodeIfEnabled(context, 1,
							1005, "",
							R.string.malware_log_scan_batterystopped);
				}
			}
			break;
		case 5:
			if (settings.isFunctionEnabled()
					&& !ScanManager.getInstance().isScanning()) {
				scanInstalledApps(
						runner,
						settings.isSdCardScanEnabled() ? 17
								: 1);
			}
			break;
		case 6:
			// Running is cleared first. A rescan happens only when the removal reminder is on and
			// the busy flag is still set, which ScanResultHandler.updateScanFlags sets while held
			// items remain. If ineligible, running is set again and the alarm rescheduled.
			// Otherwise busy is cleared, which ends the cycle. While a scan is already running,
			// neither flag changes further.
			ScanManager.getInstance().setRunning(false);
			if (settings.isFunctionEnabled()) {
				if (!ScanManager.getInstance().isScanning()) {
					if (SettingsManager.getInstance().getThreatSettings()
							.isThreatRemovalReminderEnabled()
							&& ScanManager.getInstance().isBusy()) {
						if (CommonUtils.isEligible()) {
							scanInstalledApps(
									runner,
									settings.isSdCardScanEnabled() ? 17
											: 1);
						} else {
							ScanManager.getInstance().setRunning(true);
							CommonUtils.scheduleMalwareAlarm(context);
							PolicyLog
									.logWarnCodeIfEnabled(
											context,
											1,
											1005,
											"",
											R.string.malware_log_scan_batterystopped);
						}
					} else {
						ScanManager.getInstance().setBusy(false);							
					}
				}
			} else {
				ScanManager.getInstance().setBusy(false);
			}
			break;
		case 7:
			if (settings.isFunctionEnabled()
					&& !ScanManager.getInstance().isScanning()) {
				scanInstalledApps(
						runner,
						settings.isSdCardScanEnabled() ? 17
								: 1);
			}
			break;
		default:
			break;
		}
	}

}
