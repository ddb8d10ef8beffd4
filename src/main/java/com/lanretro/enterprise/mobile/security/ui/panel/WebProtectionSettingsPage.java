/*
 * Page with a toggle for URL reputation and a blocked-page count, both read from
 * WebProtectionHandler's settings on refresh; toggling goes back through WebProtectionHandler.
 */
package com.lanretro.enterprise.mobile.security.ui.panel;

import android.app.Activity;
import android.content.Context;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.core.WebProtectionSettings;
import com.lanretro.enterprise.mobile.security.protection.WebProtectionHandler;
import com.lanretro.enterprise.mobile.security.util.StringResources;

/**
 * Page 3 of the main screen: web protection on/off and the number of pages blocked.
 */
public final class WebProtectionSettingsPage implements Refreshable, CompoundButton.OnCheckedChangeListener {
	private final Context context;
	private final ToggleButton toggle;
	private final TextView blockedView;
	/**
	 * Set while refresh moves the toggle so that move isn't reported to WebProtectionHandler as a
	 * user action.
	 */
	private boolean refreshing = false;

	public WebProtectionSettingsPage(Context context, Activity activity) {
		this.context = context;
		toggle = (ToggleButton) activity.findViewById(R.id.tb_web_protection);
		toggle.setOnCheckedChangeListener(this);
		blockedView = (TextView) activity.findViewById(R.id.txt_blocked_count);
	}

	public final void refresh() {
		WebProtectionSettings state = WebProtectionHandler.getInstance().getSettings();
		refreshing = true;
		toggle.setChecked(state.getUrlReputationEnabled().booleanValue());
		refreshing = false;
		// The count is read from getBlockedAccount and formatted into webprotection_blocked_count
		// on each refresh; it does not update between refreshes.
		blockedView.setText(StringResources.getFormattedString(context, R.string.webprotection_blocked_count,
				state.getBlockedAccount()));
	}

	public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
		if (!refreshing) {
			// The second argument tags the change as made by the user.
			WebProtectionHandler.getInstance().setProtectionEnabled(isChecked, "user_trigger_anti_phishing");
		}
	}
}
