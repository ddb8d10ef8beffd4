/*
 * Receives the enroll reply posted by EnrollRequestTask. On HTTP_OK it records enrollment and the
 * server address and starts the policy and SMS services, all on this handler's thread. It then
 * switches to the UI thread, where it dismisses the progress dialog and either finishes enrollment
 * or shows a toast.
 */
package com.lanretro.enterprise.mobile.security.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.service.SMSInitService;

/**
 * Handles the enroll answer on the login thread; everything that touches the screen is posted to
 * the UI thread.
 */
final class EnrollResultHandler extends Handler {
	final EnrollmentActivity activity;

	EnrollResultHandler(EnrollmentActivity activity, Looper looper) {
		super(looper);
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		final String result = (String) msg.obj;
		if ("HTTP_OK".equals(result)) {
			// The flag goes first: the stores drop every write while not enrolled.
			SettingsManager.getInstance().getGlobalSettings().setEnrollment(true);
			SettingsManager.getInstance().getCommunicationSettings().setServerAddress(activity.serverAddress);
			// Services start only after the settings above are written.
			EnrollmentActivity.startPolicyService(activity);
			SMSInitService.start(activity);
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (activity.progressDialog != null) {
					activity.progressDialog.dismiss();
				}
				if ("HTTP_OK".equals(result)) {
					activity.finishEnrollment();
				} else {
					// Only HTTP_CONNECTION_ERROR gets the connection message; HTTP_ERROR, null or
					// any other reply gets the enroll error.
					int message = "HTTP_CONNECTION_ERROR".equals(result) ? R.string.enrollment_connection_error
							: R.string.enrollment_enroll_error;
					Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
