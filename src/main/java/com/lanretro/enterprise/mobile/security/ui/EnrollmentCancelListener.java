/*
 * Closes the enrollment screen on "Later" by finishing its activity; nothing is sent or stored.
 */
package com.lanretro.enterprise.mobile.security.ui;

import android.view.View;

/**
 * "Later": leaves the enrollment screen without enrolling.
 */
final class EnrollmentCancelListener implements View.OnClickListener {
	final EnrollmentActivity activity;

	EnrollmentCancelListener(EnrollmentActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.finish();
	}
}
