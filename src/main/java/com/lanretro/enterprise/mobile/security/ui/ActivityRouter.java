/*
 * Acts on the result codes reported through ScreenListener. Most codes reopen the passed intent as
 * a given activity. Code 4 locks the screen and may show the stored anti-theft text, and code
 * 65538 removes scan items. onMessage shows a short toast, and getTitle gives the device admin
 * warning text or an empty string.
 */
package com.lanretro.enterprise.mobile.security.ui;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.Toast;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.ScreenListener;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.scan.ScanFacade;
import com.lanretro.enterprise.mobile.security.scan.ScanItem;
import com.lanretro.enterprise.mobile.security.scan.ScanUtils;
import com.lanretro.enterprise.mobile.security.util.StringResources;

/**
 * The screen side of ScreenController: turns the results that the agent reports into screens.
 * 3 unenrolled (enrollment), 4 device locked (lock now, with the admin's text), 5 upgrade ready,
 * 65537 scan finished (main screen), 65538 remove a threat or all of them.
 */
public final class ActivityRouter implements ScreenListener {
	private final Context context;

	public ActivityRouter(Context context) {
		this.context = context;
	}

	/**
	 * The screen an enrolled device with active device admin starts on.
	 */
	public static void launchStartScreen(Activity activity) {
		activity.startActivity(new Intent(activity, MainScreenActivity.class));
	}

	public final String getTitle() {
		return StringResources.getStringOrEmpty(context, R.string.device_admin_disable_warning);
	}

	public final void onResult(int resultCode, Intent data) {
		switch (resultCode) {
		// For 3, 5 and 65537 the caller's intent is retargeted rather than copied, so its extras
		// reach the new activity; data must not be null for these codes or for 65538.
		case 3:
			data.setClass(context, EnrollmentActivity.class);
			context.startActivity(data);
			break;
		// lockNow throws a SecurityException unless this app is an active device administrator.
		case 4:
			((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).lockNow();
			String text = SettingsManager.getInstance().getSmsAntiTheft().getScreenText();
			if (text.length() > 0) {
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}
			break;
		case 5:
			data.setClass(context, UpgradeActivity.class);
			context.startActivity(data);
			break;
		case 65537:
			data.setClass(context, MainScreenActivity.class);
			context.startActivity(data);
			break;
		case 65538:
			// With scan_remove_all, every item that ScanFacade lists as visible is removed one at
			// a time; otherwise a single item is rebuilt from the extras.
			if (data.getBooleanExtra("scan_remove_all", false)) {
				for (Object item : ScanFacade.getVisibleItems(context)) {
					ScanUtils.removeItem(context, (ScanItem) item);
				}
			} else {
				ScanItem item = new ScanItem();
				item.type = data.getIntExtra("scan_type", 0);
				// scan_desc sets the name and scan_name sets the label, so senders must fill the
				// extras that way.
				item.setName(data.getStringExtra("scan_desc"));
				item.setLabel(data.getStringExtra("scan_name"));
				item.setPath(data.getStringExtra("scan_path"));
				PackageInfo info = (PackageInfo) data.getParcelableExtra("scan_packge_info");
				// Without the package info extra, the item carries only its type, name, label and
				// path.
				if (info != null) {
					item.attachPackageInfo(info, context);
				}
				ScanUtils.removeItem(context, item);
			}
			break;
		// Other codes are ignored.
		default:
			break;
		}
	}

	public final void onMessage(String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
