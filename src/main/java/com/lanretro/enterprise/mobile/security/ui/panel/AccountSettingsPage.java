/*
 * Settings page that, on each refresh, reads the communication and global settings and writes the
 * server address, last contact and enrollment state into three text views.
 */
package com.lanretro.enterprise.mobile.security.ui.panel;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.core.AgentStatus;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.util.DateTimeUtils;
import com.lanretro.enterprise.mobile.security.util.StringResources;

/**
 * Account settings: the enrolled server, the last contact with it and the enrollment state.
 */
public final class AccountSettingsPage implements Refreshable {
	private final Context context;
	private final TextView serverView;
	private final TextView lastContactView;
	private final TextView stateView;

	/**
	 * Views are looked up once here, so the activity's layout must already be set; context is used
	 * for strings only.
	 */
	public AccountSettingsPage(Context context, Activity activity) {
		this.context = context;
		serverView = (TextView) activity.findViewById(R.id.txt_account_server);
		lastContactView = (TextView) activity.findViewById(R.id.txt_account_last_contact);
		stateView = (TextView) activity.findViewById(R.id.txt_account_state);
	}

	public final void refresh() {
		AgentStatus status = SettingsManager.getInstance().getGlobalSettings();
		serverView.setText(StringResources.getFormattedString(context, R.string.settings_account_server,
				SettingsManager.getInstance().getCommunicationSettings().getServerAddress()));
		long lastContact = status.getLastCommTime();
		// A stored time of 0 or less shows the main_never string; any positive time goes through
		// formatRelativeTime.
		lastContactView.setText(StringResources.getFormattedString(context, R.string.settings_account_last_contact,
				lastContact > 0 ? DateTimeUtils.formatRelativeTime(context, lastContact)
						: StringResources.getStringOrEmpty(context, R.string.main_never)));
		// The label follows the stored enrollment flag, which EnrollResultHandler sets after a
		// successful enroll.
		stateView.setText(status.getEnrollment().booleanValue() ? R.string.settings_account_enrolled
				: R.string.settings_account_not_enrolled);
	}
}
