/*
 * Closes the upgrade screen by finishing the activity; the downloaded file is not touched, so it
 * can be offered again.
 */
package com.lanretro.enterprise.mobile.security.ui;

import android.app.Activity;
import android.view.View;

/**
 * "Postpone": closes the upgrade screen; the download stays for the next offer.
 */
final class UpgradeCloseListener implements View.OnClickListener {
	final Activity activity;

	UpgradeCloseListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.finish();
	}
}
