/*
 * Handles the connect button on the enrollment screen. After a debounce, an upgrade check and a
 * network check, it copies the trimmed server, user and password fields into the activity and
 * validates them. It then either asks for device admin rights or starts the connection. All state
 * it writes lives on the EnrollmentActivity it was built with.
 */
package com.lanretro.enterprise.mobile.security.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.upgrade.UpgradeManager;
import com.lanretro.enterprise.mobile.security.util.StringResources;

final class ConnectClickListener implements View.OnClickListener {
	final EnrollmentActivity activity;

	ConnectClickListener(EnrollmentActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		// Clicks that CommonUtils.isWithin places within 500 ms of the last accepted click are
		// dropped; the time is recorded only for clicks that get past this check.
		if (CommonUtils.isWithin(activity.lastClickTime, System.currentTimeMillis(), 500L)) {
			return;
		}
		activity.lastClickTime = System.currentTimeMillis();
		// check if upgrade should be done
		if (!UpgradeManager.checkUpgrade(activity)) {
			// Reached when UpgradeManager.checkUpgrade returns false; nothing else happens on this
			// click.
			Toast toast = Toast.makeText(activity, StringResources.getStringOrEmpty(activity,
					R.string.upgrade_version_toast), Toast.LENGTH_LONG);
			toast.show();
		} else {
			if (!CommonUtils.isNetworkUsable(activity.getApplicationContext(), false)) {
				Toast toast = Toast.makeText(activity.getApplicationContext(), R.string.enrollment_connection_error,
						Toast.LENGTH_LONG);
				toast.show();
			} else {
				// Values are trimmed, so a password made only of spaces becomes empty and fails
				// isPasswordValid.
				activity.serverAddress = ((EditText) activity.findViewById(R.id.input_server_name)).getText().toString().trim();
				activity.userName = ((EditText) activity.findViewById(R.id.input_user_name)).getText().toString().trim();
				activity.password = ((EditText) activity.findViewById(R.id.input_password)).getText().toString().trim();
				// The flag is set before validation, so even a rejected attempt makes
				// UIFrameworkActivity.ensureEnrolled send later screens back to enrollment until
				// enrollment completes.
				activity.settings.setConnectedClicked(true);
				if (EnrollmentActivity.isServerAddressValid(activity.serverAddress)) {
					if ((EnrollmentActivity.isUserNameValid(activity.userName) && (EnrollmentActivity.isPasswordValid(activity.password)))) {
						// Without admin rights the request is made and enrolling is set;
						// EnrollmentActivity.onResume then starts the connection once admin is
						// active.
						if (!activity.adminManager.isAdminActive()) {
							activity.adminManager.requestAdmin();
							activity.enrolling = true;
						} else {
						    activity.startConnection();
						}
					} else {
					    Toast toast = Toast.makeText(activity.getApplicationContext(),
							R.string.enrollment_enroll_error, Toast.LENGTH_LONG);
					    toast.show();					    
					}
				} else {
				    Toast toast = Toast.makeText(activity.getApplicationContext(),
						R.string.enrollment_invalid_serveraddress, Toast.LENGTH_LONG);
				    toast.show();
				}
			}
		}
	}
}
