/*
 * On "Connect", closes the alert and replaces the current activity with the root navigation
 * screen.
 */
package com.lanretro.enterprise.mobile.security.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * "Connect" on the unenrolled alert: back to the root navigation, which opens enrollment.
 */
final class NavigateToRootListener implements DialogInterface.OnClickListener {
	final Activity activity;

	NavigateToRootListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Dismissed first so the dialog isn't left attached to the activity finished below.
		dialog.dismiss();
		activity.startActivity(new Intent(activity, RootNavigationActivity.class));
		activity.finish();
	}
}
