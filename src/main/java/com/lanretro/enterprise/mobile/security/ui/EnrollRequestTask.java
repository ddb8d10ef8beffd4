/*
 * Sends the enroll request off the UI thread and posts the gateway's reply string to the
 * activity's login handler.
 */
package com.lanretro.enterprise.mobile.security.ui;

import com.lanretro.enterprise.mobile.security.network.GatewayApi;

/**
 * Runs on the login thread: enrolls with the entered address and credentials and hands the
 * gateway's answer (HTTP_OK, HTTP_ERROR or HTTP_CONNECTION_ERROR) to the result handler.
 */
final class EnrollRequestTask implements Runnable {
	final EnrollmentActivity activity;

	EnrollRequestTask(EnrollmentActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		String result = GatewayApi.enroll(activity.serverAddress, activity.userName, activity.password);
		// Without a handler the reply is dropped and nothing is shown.
		if (activity.loginHandler != null) {
			activity.loginHandler.obtainMessage(0, result).sendToTarget();
		}
	}
}
