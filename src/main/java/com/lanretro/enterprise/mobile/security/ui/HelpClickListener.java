/*
 * Click handler for the tips text; it delegates to EnrollmentActivity.showHelp, which holds the
 * actual navigation.
 */
package com.lanretro.enterprise.mobile.security.ui;

import android.view.View;

/**
 * The tips text: opens the help screen.
 */
final class HelpClickListener implements View.OnClickListener {
	final EnrollmentActivity activity;

	HelpClickListener(EnrollmentActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		EnrollmentActivity.showHelp(activity);
	}
}
