/*
 * Runs the enrollment screen. If device admin is active and settings report enrollment, it hands
 * off to the start screen at once. Otherwise it wires the connect, later and help controls and
 * starts a HandlerThread whose EnrollResultHandler receives the EnrollRequestTask that
 * startConnection posts. ConnectClickListener fills the credential fields and the enrolling flag.
 * onResume finishes a connection that had to wait for the device admin request.
 */
package com.lanretro.enterprise.mobile.security.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.core.AgentStatus;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.remote.DeviceAdminManager;
import com.lanretro.enterprise.mobile.security.util.StringResources;

import java.util.regex.Pattern;

public class EnrollmentActivity extends Activity {

	/**
	 * Global AgentStatus, fetched once when the activity object is built and also used by
	 * ConnectClickListener.
	 */
	AgentStatus settings = SettingsManager.getInstance().getGlobalSettings();

	String serverAddress;
	String userName;
	String password;
	ProgressDialog progressDialog;

	boolean enrolling = false;
	DeviceAdminManager adminManager;

	long lastClickTime = 0;

	// a thread share through all enrolls
	Handler loginHandler = null;

	/**
	 * Shows a progress dialog and posts the request to loginHandler. loginHandler only exists when
	 * onCreate took the enrollment branch, so this must not be called after onCreate went straight
	 * to finishEnrollment.
	 */
	final void startConnection() {
		progressDialog = ProgressDialog.show(this, "",
				StringResources.getStringOrEmpty(this, R.string.enroll_connecting));

		EnrollRequestTask task = new EnrollRequestTask(this);
		loginHandler.post(task);
	}

	static boolean isServerAddressValid(String server) {
		if (TextUtils.isEmpty(server)) {
			return false;
		}
		// Accepts a host with no slash or colon, optionally followed by a colon and digits:
		// "server" and "server:8443" match, "server:" and "server/path" do not.
		String regexUri = "[^/:]+|[^/:]+:[0-9]+";
		return Pattern.matches(regexUri, server);
	}

	/**
	 * After finishing and routing to the start screen, clears the in-memory credentials and the
	 * enrolling flag.
	 */
	final void finishEnrollment() {
		this.finish();
		ActivityRouter.launchStartScreen(this);
		serverAddress = "";
		userName = "";
		password = "";
		enrolling = false;
	}

	static void startPolicyService(EnrollmentActivity activity) {
		// The action intent is limited to this app's own package with setPackage.
		activity.startService(new Intent("com.lanretro.enterprise.mobile.security.policy").setPackage(activity.getPackageName()));
	}

	static boolean isUserNameValid(String userName) {
		return !TextUtils.isEmpty(userName);
	}

	static boolean isPasswordValid(String password) {
		return !TextUtils.isEmpty(password);
	}

	static void showHelp(EnrollmentActivity activity) {
		activity.startActivity(new Intent(activity, HelpActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.enrollment);
		adminManager = new DeviceAdminManager(this);

		// Prefills the server address from CommonUtils.getAccountId when none is held yet.
		if (TextUtils.isEmpty(serverAddress) && !TextUtils.isEmpty(CommonUtils.getAccountId())) {
			serverAddress = CommonUtils.getAccountId();
		}

		if (adminManager.isAdminActive() && settings.getEnrollment()) {
			finishEnrollment();
		} else {
			// The three input fields are prefilled unless serverAddress is exactly the empty
			// string; the button and help listeners are wired in this branch only.
			if (!"".equals(serverAddress)) {
				((EditText) findViewById(R.id.input_server_name)).setText(serverAddress);
				((EditText) findViewById(R.id.input_user_name)).setText(userName);
				((EditText) findViewById(R.id.input_password)).setText(password);
			}

			((Button) findViewById(R.id.btn_connect)).setOnClickListener(new ConnectClickListener(this));
			((Button) findViewById(R.id.btn_later)).setOnClickListener(new EnrollmentCancelListener(this));
			((TextView) findViewById(R.id.txt_tips)).setOnClickListener(new HelpClickListener(this));

			// Each pass through this branch starts its own thread; onDestroy quits its looper.
			HandlerThread loginThread = new HandlerThread("LoginHandlerThread");
			loginThread.start();
			loginHandler = new EnrollResultHandler(this, loginThread.getLooper());
		}
	}

	@Override
	protected void onDestroy() {
		// loginHandler is null when onCreate finished enrollment straight away.
		if (loginHandler != null) {
			loginHandler.getLooper().quit();
		}
		loginHandler = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Runs on return from the device admin request: the connection starts only if enrolling is
        // set, the stored credentials still pass validation and admin was granted.
        if (isServerAddressValid(serverAddress)  
                && isUserNameValid(userName) 
                && isPasswordValid(password)
                && adminManager.isAdminActive() 
                && enrolling) { 
		    enrolling = false; 
            startConnection(); 
        } 
        // Cleared in every case, so a refused admin request does not start a connection on a later
        // resume.
        enrolling = false; 
	}
}
