/*
 * Loads the next page of the activity log by passing the activity's nextPageKey to its loadLogs
 * method.
 */
package com.lanretro.enterprise.mobile.security.ui;

import android.view.View;

final class MoreClickListener implements View.OnClickListener {
	final ActivityLogActivity activity;

	MoreClickListener(ActivityLogActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.loadLogs(activity.nextPageKey);

	}
}
