/*
 * Read-only page that shows device admin and lock state as text on each refresh.
 */
package com.lanretro.enterprise.mobile.security.ui.panel;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.remote.DeviceAdminManager;

/**
 * Page 4 of the main screen: whether the app is device admin (needed by lock and wipe) and the
 * lock state the administrator set.
 */
public final class AntiTheftPanel implements Refreshable {
	private final Context context;
	private final TextView adminView;
	private final TextView lockView;

	public AntiTheftPanel(Context context, Activity activity) {
		this.context = context;
		adminView = (TextView) activity.findViewById(R.id.txt_admin_state);
		lockView = (TextView) activity.findViewById(R.id.txt_lock_state);
	}

	public final void refresh() {
		// A new DeviceAdminManager is asked on every refresh, so a change made in system settings
		// shows the next time the page refreshes.
		adminView.setText(new DeviceAdminManager(context).isAdminActive() ? R.string.antitheft_admin_active
				: R.string.antitheft_admin_inactive);
		// The lock state comes from the SMS anti-theft settings; this page has no control to
		// change it.
		lockView.setText(SettingsManager.getInstance().getSmsAntiTheft().getLockStatus().booleanValue()
				? R.string.antitheft_locked : R.string.antitheft_unlocked);
	}
}
