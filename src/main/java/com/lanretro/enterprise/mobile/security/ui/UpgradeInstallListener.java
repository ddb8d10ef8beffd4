/*
 * Opens the downloaded upgrade package in the system installer, then finishes the upgrade screen.
 */
package com.lanretro.enterprise.mobile.security.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.lanretro.enterprise.mobile.security.upgrade.UpgradeManager;

/**
 * "Upgrade": hands the downloaded APK to the package installer and closes the screen.
 */
final class UpgradeInstallListener implements View.OnClickListener {
	final Activity activity;

	UpgradeInstallListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// getFileStreamPath resolves the name inside the app's private files directory; the
		// package-archive MIME type routes the view intent to the installer.
		intent.setDataAndType(Uri.fromFile(activity.getFileStreamPath(UpgradeManager.MOBILESECURITY_APK_FILENAME)),
				"application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
		activity.finish();
	}
}
