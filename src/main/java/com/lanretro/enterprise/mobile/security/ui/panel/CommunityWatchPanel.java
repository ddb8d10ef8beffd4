/*
 * Binds one checkbox to the community-watch setting. refresh copies the stored value in and
 * applies the admin lock, and a user change stores the value and notifies the collector service.
 */
package com.lanretro.enterprise.mobile.security.ui.panel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.ScreenController;
import com.lanretro.enterprise.mobile.security.core.AgentStatus;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;

/**
 * General settings: the community-watch opt-in, which the admin may lock (allowCommUserMods). A
 * change is stored and sent to the collector as AgentStatus.applyConfig sends it (args 1 on, 2 off).
 */
public final class CommunityWatchPanel implements Refreshable, CompoundButton.OnCheckedChangeListener {
	private final Context context;
	private final CheckBox watchBox;
	/**
	 * Set while refresh changes the box, so the listener can tell its own change from the user's.
	 */
	private boolean refreshing = false;

	public CommunityWatchPanel(Context context, Activity activity) {
		this.context = context;
		watchBox = (CheckBox) activity.findViewById(R.id.cb_community_watch);
		watchBox.setOnCheckedChangeListener(this);
	}

	public final void refresh() {
		AgentStatus status = SettingsManager.getInstance().getGlobalSettings();
		refreshing = true;
		// Without the refreshing guard this call would fire onCheckedChanged and resend the stored
		// value to the collector.
		watchBox.setChecked(status.getNortonWatchEnabled().booleanValue());
		refreshing = false;
		if (status.getAllowCommUserMods().booleanValue()) {
			ScreenController.enableCheckBox(watchBox);
		} else {
			ScreenController.disableCheckBox(watchBox);
		}
	}

	public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
		if (refreshing) {
			return;
		}
		SettingsManager.getInstance().getGlobalSettings().setNortonWatchEnabled(isChecked);
		// The package is set so the intent resolves only to this app's service; the value is
		// stored before the service starts.
		Intent intent = new Intent("com.lanretro.enterprise.mobile.security.collector");
		intent.setPackage(context.getPackageName());
		intent.putExtra("args", isChecked ? (short) 1 : (short) 2);
		context.startService(intent);
	}
}
