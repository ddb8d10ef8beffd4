/*
 * Cancels the alert on "Later", which also runs any cancel listener set on it, and leaves the
 * activity as it is.
 */
package com.lanretro.enterprise.mobile.security.ui;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * "Later" on the unenrolled alert: closes the alert and stays on the screen.
 */
final class DialogCancelListener implements DialogInterface.OnClickListener {
	DialogCancelListener(Activity activity) {
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
