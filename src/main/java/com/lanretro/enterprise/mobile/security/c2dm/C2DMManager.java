/*
 * Receives C2DM push and registration broadcasts. A push whose extras bundle is not empty,
 * arriving while a sender is stored, starts the remote command service; the push content itself is
 * not read here. Registration results fall into unregister, error and success cases. Each case
 * records a status text through C2DMRegistrar and logs it; errors also schedule a retry, and
 * success stores the new id and starts inventory.
 */
package com.lanretro.enterprise.mobile.security.c2dm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.command.CommandScheduler;
import com.lanretro.enterprise.mobile.security.connection.c2dm.C2DMBaseReceiver;
import com.lanretro.enterprise.mobile.security.connection.c2dm.C2DMRegistrar;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;

/**
 * Handles C2DM pushes and registration results. The outcome of each registration attempt is kept
 * as a status text through C2DMRegistrar.setStatus.
 */
public class C2DMManager extends C2DMBaseReceiver {

	@Override
	protected final void onMessage(Context context, Intent intent) {
		PolicyLog.logWarnIfEnabled(context, 9, R.string.receive_c2dm_message_from_Google);
		// Pushes are ignored unless a sender is stored, so messages that arrive after
		// unregistration has cleared the sender do nothing.
		if (C2DMRegistrar.hasSender(context)) {
			Bundle messages = intent.getExtras();
			if (messages != null && !messages.isEmpty()) {
				PolicyLog.logWarnIfEnabled(context, 9, R.string.execute_remote_c2dm_command);
				CommandScheduler.startRemoteCommandService(this, false);
			}
		}
	}

	@Override
	protected final void onRegistration(Context context, Intent intent) {
		String registration = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		String unregistered = intent.getStringExtra("unregistered");
		// The unregistered extra is checked first, so it wins even when an error or an id is also
		// present. The status is set only so that it can be logged, and is then cleared along with
		// the sender and the stored id.
		if (unregistered != null) {
			C2DMRegistrar.setStatus(context, context.getResources().getString(R.string.c2dm_unregister));
			PolicyLog.logInfoMessage(context, 9, C2DMRegistrar.getStatus(context));
			C2DMRegistrar.clearStatus(context);
			C2DMRegistrar.clearSender(context);
			C2DMRegistrar.clearRegistrationId(context);
		} else if (error != null) {
			C2DMRegistrar.clearStatus(context);
			// Each known error code maps to its own status string; any other code falls through to
			// the unknown text.
			if ("SERVICE_NOT_AVAILABLE".equals(error)) {
				C2DMRegistrar.setStatus(context, context.getResources().getString(R.string.c2dm_service_not_available));
			} else if ("ACCOUNT_MISSING".equals(error)) {
				C2DMRegistrar.setStatus(context, context.getResources().getString(R.string.c2dm_account_missing));
			} else if ("AUTHENTICATION_FAILED".equals(error)) {
				C2DMRegistrar.setStatus(context, context.getResources().getString(R.string.c2dm_authentication_failed));
			} else if ("INVALID_SENDER".equals(error)) {
				C2DMRegistrar.setStatus(context, context.getResources().getString(R.string.c2dm_invalid_sender));
			} else if ("PHONE_REGISTRATION_ERROR".equals(error)) {
				C2DMRegistrar.setStatus(context, context.getResources().getString(R.string.c2dm_phone_registration_error));
			} else if ("TOO_MANY_REGISTRATIONS".equals(error)) {
				C2DMRegistrar.setStatus(context, context.getResources().getString(R.string.c2dm_too_many_registrations));
			} else {
				C2DMRegistrar.setStatus(context, context.getResources().getString(R.string.c2dm_unknown));
			}
			// A retry is scheduled only while a sender is stored: a RETRY broadcast one hour out
			// (3600000 ms), which wakes the device because RTC_WAKEUP is used.
			if (C2DMRegistrar.hasSender(context)) {
			    PendingIntent retryPIntent = PendingIntent.getBroadcast(
			         context, 0 /*requestCode*/, new Intent("com.google.android.c2dm.intent.RETRY"), 0);
			    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			    am.set(AlarmManager.RTC_WAKEUP,
			         System.currentTimeMillis() + 3600000L, retryPIntent);
			}
			PolicyLog.logInfoText(context, 9, 9002, "", C2DMRegistrar.getStatus(context));
		} else {
			// Reached when neither unregistered nor error is set; the id is stored before the
			// status is set, and the inventory service is then started, limited to this package by
			// setPackage.
			SettingsManager.getInstance().getC2dmRegistration().setRegistrationId(registration);
			C2DMRegistrar.setStatus(context, context.getResources().getString(R.string.c2dm_register));
			PolicyLog.logInfoText(context, 9, 9001, registration, C2DMRegistrar.getStatus(context));
			context.startService(new Intent("com.lanretro.enterprise.mobile.security.inventory").setPackage(context.getPackageName()));
		}
	}

}
