/*
 * Static helpers for one scan item: looking up a package's display label, wrapping a name and
 * version in an XML fragment, handing a result to the screen controller, and removing an item.
 * sendScanResult uses getAppLabel to fill in a label that is a single space. removeItem branches
 * on the item type. Type 1 opens the system uninstall screen for the package. Type 2 deletes the
 * file at the item's path and only then drops the item from ScanManager. Any other type does
 * nothing.
 */
package com.lanretro.enterprise.mobile.security.scan;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.ScreenController;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.notification.SyncController;
import com.lanretro.enterprise.mobile.security.util.StringResources;

import java.io.File;

public final class ScanUtils {

	/**
	 * The lookup runs inside a catch-all, so a package that is not installed (PackageManager
	 * throws NameNotFoundException) or any other failure logs the message and returns the empty
	 * string, never null.
	 */
	public static String getAppLabel(Context context, String packageName) {
		String appName = "";
		final PackageManager pckManager = context.getPackageManager();
		try {
			ApplicationInfo appInfo = pckManager.getApplicationInfo(packageName,
					0);
			CharSequence appSequence = pckManager.getApplicationLabel(appInfo);
			appName = appSequence.toString();
		} catch (Exception ex) {
			PolicyLog.logDebug(ex.getMessage());
		}
		return appName;
	}

	/**
	 * Values are inserted as given, so ("com.a", "1.0") yields
	 * "<name>com.a</name><version>1.0</version>", and a null argument becomes the text "null".
	 */
	public static String buildNameVersionXml(String pkgName, String pkgVersion) {
		StringBuffer nvXml = new StringBuffer();
		nvXml.append("<name>");
		nvXml.append(pkgName);
		nvXml.append("</name>");
		nvXml.append("<version>");
		nvXml.append(pkgVersion);
		nvXml.append("</version>");
		return nvXml.toString();
	}

	/**
	 * A label of exactly one space counts as unset. It is replaced by the installed label, and
	 * this also changes the item itself, not just the intent. The result goes to ScreenController
	 * under request code 65538.
	 */
	public static void sendScanResult(Context context, ScanItem item) {

		Intent result = new Intent();
		result.putExtra("scan_remove_all", false);
		result.putExtra("scan_desc", item.getPackageName());
		if (item.getLabel().equals(" ")) {
			item.setLabel(getAppLabel(context, item.getPackageName()));
		}
		result.putExtra("scan_name", item.getLabel());
		result.putExtra("scan_type", item.type);
		result.putExtra("scan_path", item.getPath());
		// The package info extra is added only when present, so receivers must allow for it being
		// absent.
		if (item.getPackageInfo() != null)
			result.putExtra("scan_packge_info", item.getPackageInfo());
		result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ScreenController.getInstance().onActivityResult(
				65538, result);
	}

	/**
	 * Returns true only when the file is gone afterwards; a failed delete is logged.
	 */
	private static boolean deleteFile(String path) {
		boolean deleted = false;
		try {
			File file = new File(path);
			// The boolean from delete() only decides whether to log. The result comes from the
			// exists() check, so a path that was already missing also counts as deleted.
			if (!file.delete()) {
				PolicyLog.logDebug("Failed to delete sd card file:" + path);
			}
			deleted = !file.exists();
		} catch (Exception e) {
			PolicyLog.logDebug(e.getMessage());
		}
		return deleted;
	}

	public static void removeItem(Context context, ScanItem item) {
		switch (item.type) {
		case 1:
			// For packages, removal only starts the system uninstall screen. The item is not
			// dropped from ScanManager here.
			Intent intent = new Intent(Intent.ACTION_DELETE);
			if (item.getPackageInfo() == null) {
				PolicyLog.logVerboseIfEnabled(context,  1,
						"get package name from file path");
			}
			PolicyLog.logVerboseIfEnabled(context,  1,
					"click remove, item package name:" + item.getPackageName());
			Uri uri = Uri.fromParts("package", item.getPackageName(), null);
			intent.setData(uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			break;
		case 2:
			// Only after a confirmed delete is the item dropped and the sync status set to 3. On
			// failure the item stays listed, and a toast names the path, centred and moved 120
			// pixels up.
			if (deleteFile(item.getPath())) {
				ScanManager.getInstance().removeItem(context, item);
				SyncController.getInstance().setStatus(
						3);
			} else {
				Toast t = Toast
						.makeText(
								context,
								StringResources
										.getStringOrEmpty(
												context,
												R.string.malware_scan_delete_fail_toast)
										+ item.getPath(), Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, -120);
				t.show();
			}
			break;
		}
	}

}
