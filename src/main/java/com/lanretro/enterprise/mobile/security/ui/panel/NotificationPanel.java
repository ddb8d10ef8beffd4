/*
 * Binds the notification checkbox to the global notification flag that UiStateListener checks
 * before posting; user changes go through SyncController rather than the settings store.
 */
package com.lanretro.enterprise.mobile.security.ui.panel;

import android.app.Activity;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.notification.SyncController;

/**
 * Notification settings: whether the status-bar notification is shown.
 */
public final class NotificationPanel implements Refreshable, CompoundButton.OnCheckedChangeListener {
	private final CheckBox notificationBox;
	private boolean refreshing = false;

	public NotificationPanel(Context context, Activity activity) {
		notificationBox = (CheckBox) activity.findViewById(R.id.cb_notification);
		notificationBox.setOnCheckedChangeListener(this);
	}

	public final void refresh() {
		// Guarded so the stored value being copied into the box isn't passed back to
		// SyncController as a user change.
		refreshing = true;
		notificationBox.setChecked(SettingsManager.getInstance().getGlobalSettings().getNotificationEnabled().booleanValue());
		refreshing = false;
	}

	public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
		if (!refreshing) {
			SyncController.getInstance().setPolicyEnabled(isChecked);
		}
	}
}
