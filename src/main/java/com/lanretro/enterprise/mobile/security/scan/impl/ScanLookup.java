/*
 * Decides whether a scan item is a threat by passing it to EngineManager. Type 1 items are scanned
 * as a package, and types 2 and 3 as a file path, each after a notice log entry. Any non-empty
 * detection list makes accept return true. Each detection's key 3 entry sets a priority on the
 * item through restrictPriority. Items of any other type are not scanned and are rejected.
 */
package com.lanretro.enterprise.mobile.security.scan.impl;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.scan.EngineManager;
import com.lanretro.enterprise.mobile.security.scan.ScanFilter;
import com.lanretro.enterprise.mobile.security.scan.ScanItem;
import com.lanretro.enterprise.mobile.security.util.StringResources;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ScanLookup implements ScanFilter {
	
	private Context context = null;
	
	public ScanLookup(Context context) {
		this.context = context;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final boolean accept(ScanItem item) {
		boolean retval = false;
		
		List<Map<Integer, String>> detected = null;
		
		if (item.type == 1) {
			PolicyLog.logNoticeIfEnabled(context,  1,
					1043,
					item.getPackageName(),
					StringResources.getFormattedString(context,
							R.string.malware_log_scan_process_scanapk,
							item.getPackageName()));	
			detected = EngineManager.getInstance(context).scanPackage(
					item.getPackageInfo());	
		}					
		else if (item.type == 2) {
			// Types 2 and 3 behave the same: both log code 1044 and scan the path, while the log
			// text names the package.
			PolicyLog.logNoticeIfEnabled(context, 1,
					1044,
					item.getPackageName(),
					StringResources.getFormattedString(context,
							R.string.malware_log_scan_process_scanfile,
							item.getPackageName()));
			detected = EngineManager.getInstance(context).scanFile(
					item.getPath());
		}
		else if (item.type == 3) {
			PolicyLog.logNoticeIfEnabled(context, 1,
					1044,
					item.getPackageName(),
					StringResources.getFormattedString(context,
							R.string.malware_log_scan_process_scanfile,
							item.getPackageName()));
			detected = EngineManager.getInstance(context).scanFile(
					item.getPath());
		}			
			
		// A null list and an empty list both mean clean, so accept returns false.
		if (detected != null && !detected.isEmpty()) {
			Iterator<Map<Integer, String>> iter = detected.iterator();
			while (iter.hasNext()) {
				Map<Integer, String> detection = iter.next();
				String restrictKey = detection.get(3);
				// Key 3 maps to a priority: "custom disallowed" gives 1, "custom blocked" gives 3,
				// and anything else, including a missing key (equalsIgnoreCase(null) is false),
				// gives 2. ScanResultHandler.reportThreats logs these as codes 1011, 1012/1013 and
				// 1014.
				if ("custom disallowed".equalsIgnoreCase(restrictKey)) {
					item.restrictPriority(1);
				} else if (!"custom blocked".equalsIgnoreCase(restrictKey)) {
					item.restrictPriority(2);
				} else {
					item.restrictPriority(3);
				}
			}		
			retval = true;			
		}
		
		return retval;
	}

}
