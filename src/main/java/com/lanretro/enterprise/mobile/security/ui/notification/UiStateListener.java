/*
 * Mirrors sync state changes as one ongoing status-bar notification. The three state callbacks all
 * funnel into show, which picks text and icon and reposts under a fixed id, and onFinish removes
 * it. show checks the global notification setting on every call.
 */
package com.lanretro.enterprise.mobile.security.ui.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.notification.StatusListener;
import com.lanretro.enterprise.mobile.security.scan.ScanFacade;
import com.lanretro.enterprise.mobile.security.ui.RootNavigationActivity;
import com.lanretro.enterprise.mobile.security.util.StringResources;

/**
 * Shows the agent's sync state (SyncController) as one status-bar notification, while the
 * notification setting is on: 3 threats found, 6 clear, 2 web protection running. onFinish clears it.
 */
public final class UiStateListener implements StatusListener {
	/**
	 * One id for every post, so each new state replaces the previous notification instead of
	 * adding another.
	 */
	private static final int NOTIFICATION_ID = 1;
	private final Context context;

	public UiStateListener(Context context) {
		this.context = context;
	}

	private void show(int type, String message) {
		// Turning the setting off stops further updates; a notification already shown stays until
		// onFinish cancels it.
		if (!SettingsManager.getInstance().getGlobalSettings().getNotificationEnabled().booleanValue()) {
			return;
		}
		String text = message;
		int icon = R.drawable.info_icon;
		// A caller's message wins and only a null one gets a default text. For example, type 3
		// with 4 visible threats gives main_threat_count formatted with 4, and any type but 2 or 3
		// gets the clear text.
		if (text == null) {
			switch (type) {
			case 3:
				text = StringResources.getFormattedString(context, R.string.main_threat_count,
						ScanFacade.countVisible(context));
				break;
			case 2:
				text = StringResources.getStringOrEmpty(context, R.string.notification_web_protection_on);
				break;
			default:
				text = StringResources.getStringOrEmpty(context, R.string.notification_clear);
				break;
			}
		}
		// The warning icon depends on the type alone, so a type-3 message with custom text still
		// shows it.
		if (type == 3) {
			icon = R.drawable.warning_icon;
		}
		Intent intent = new Intent(context, RootNavigationActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(icon)
				.setContentTitle(StringResources.getStringOrEmpty(context, R.string.app_name))
				.setContentText(text)
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0))
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID,
				notification);
	}

	public final void onStateChange(int type, int errorFlag) {
		show(type, null);
	}

	public final void onStateChangeMessage(int type, int errorFlag, String message) {
		show(type, message);
	}

	public final void onError(int type, int definitionSize, String errorMsg) {
		show(type, errorMsg);
	}

	public final void onFinish() {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}
}
