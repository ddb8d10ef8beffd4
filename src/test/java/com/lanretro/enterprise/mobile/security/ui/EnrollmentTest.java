/*
 * Tests EnrollmentActivity against a StubServer that holds one account: text is typed into the
 * form, Connect is pressed, and the test checks the toast, whether the screen finishes, the stored
 * settings and the EnrollDevice requests the server saw. Cases cover success with padded input,
 * the device-admin prompt, each refusal message, an older app version, a stopped server, and the
 * Later and tips buttons.
 */
package com.lanretro.enterprise.mobile.security.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.service.SMSInitService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Enrollment against the gateway stand-in: the form, its checks, the answers, Later, help. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {
	private StubServer server;
	private ActivityController<EnrollmentActivity> controller;
	private EnrollmentActivity activity;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		server.addAccount("alice", "secret");
		// setup() creates, starts and resumes the activity; tearDown pauses, stops and destroys it
		// in that order.
		controller = Robolectric.buildActivity(EnrollmentActivity.class, new Intent()).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		// server is null when a test has already stopped it.
		if (server != null) {
			server.stop();
		}
	}

	private void type(String host, String user, String password) {
		((EditText) activity.findViewById(R.id.input_server_name)).setText(host);
		((EditText) activity.findViewById(R.id.input_user_name)).setText(user);
		((EditText) activity.findViewById(R.id.input_password)).setText(password);
	}

	/** Presses Connect and waits for the answer (a toast or the screen closing). */
	private void connect() throws InterruptedException {
		// lastClickTime is reset before every click, so each connect in a loop of cases starts
		// from the same state.
		activity.lastClickTime = 0;
		activity.findViewById(R.id.btn_connect).performClick();
		// Waits for either outcome; tests that connect more than once reset the toasts first, so
		// an earlier toast cannot end this wait.
		UiTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null || activity.isFinishing());
	}

	private List<String> startedServices() {
		List<String> started = new ArrayList<String>();
		for (Intent i = UiTestSupport.nextService(); i != null; i = UiTestSupport.nextService()) {
			// Explicit intents are named by class name, the others by action.
			started.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
		}
		return started;
	}

	private boolean enrolled() {
		return SettingsManager.getInstance().getGlobalSettings().getEnrollment();
	}

	@Test
	public void goodCredentialsEnrollAndOpenTheMainScreen() throws Exception {
		UiTestSupport.activateAdmin();
		// The host and password are padded with spaces, yet the stored address equals the bare
		// host and enrollment succeeds, so the input is trimmed.
		type(" " + server.gatewayHost() + " ", "alice", " secret ");
		connect();

		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertTrue(enrolled());
		assertEquals(server.gatewayHost(), SettingsManager.getInstance().getCommunicationSettings().getServerAddress());
		assertEquals(server.enrolledKey("alice"), SettingsManager.getInstance().getCommunicationSettings().getResourceId());
		// The EnrollDevice request body carries the user name in a username element.
		assertTrue(server.requests("EnrollDevice").get(0).bodyText().contains("<username>alice</username>"));
		assertEquals(MainScreenActivity.class.getName(), UiTestSupport.nextActivity().getComponent().getClassName());
		List<String> services = startedServices();
		assertTrue(services.toString(), services.contains("com.lanretro.enterprise.mobile.security.policy"));
		assertTrue(services.toString(), services.contains(SMSInitService.class.getName()));
	}

	@Test
	public void withoutDeviceAdminConnectAsksForItAndGoesOnWhenGranted() throws Exception {
		type(server.gatewayHost(), "alice", "secret");
		// The click is made directly rather than through connect(), since the admin prompt brings
		// neither a toast nor a finish.
		activity.findViewById(R.id.btn_connect).performClick();
		Intent prompt = UiTestSupport.nextActivity();
		assertEquals("android.app.action.ADD_DEVICE_ADMIN", prompt.getAction());
		assertTrue(server.requests("EnrollDevice").isEmpty());

		UiTestSupport.activateAdmin();
		// Pausing and resuming brings the activity back after the prompt, and enrollment then goes
		// on by itself.
		controller.pause().resume();
		UiTestSupport.waitFor(() -> activity.isFinishing());
		assertTrue(enrolled());
	}

	@Test
	public void eachRefusalHasItsMessageAndLeavesTheDeviceUnenrolled() throws Exception {
		UiTestSupport.activateAdmin();
		// Each case holds host, user, password and the expected string resource: a path after the
		// host and a trailing colon are invalid addresses, while a wrong or blank password or an
		// empty user gives the enroll error.
		Object[][] cases = {
				{ server.gatewayHost(), "alice", "wrong", R.string.enrollment_enroll_error },
				{ "127.0.0.1/gateway", "alice", "secret", R.string.enrollment_invalid_serveraddress },
				{ "127.0.0.1:", "alice", "secret", R.string.enrollment_invalid_serveraddress },
				{ server.gatewayHost(), "alice", "  ", R.string.enrollment_enroll_error },
				{ server.gatewayHost(), "", "secret", R.string.enrollment_enroll_error },
		};
		for (Object[] c : cases) {
			// Clears the previous case's toast so that connect() waits for this case's answer.
			ShadowToast.reset();
			type((String) c[0], (String) c[1], (String) c[2]);
			connect();
			assertEquals(c[0] + "/" + c[1], activity.getString((Integer) c[3]), ShadowToast.getTextOfLatestToast());
			assertFalse(enrolled());
			assertFalse(activity.isFinishing());
		}
		// only the wrong password reached the server
		assertEquals(1, server.requests("EnrollDevice").size());
	}

	@Test
	public void anAppOlderThanTheOneInstalledBeforeMayNotEnroll() throws Exception {
		UiTestSupport.activateAdmin();
		// The installed version is recorded while enrolled and the flag is then cleared, leaving
		// an unenrolled device with a recorded version.
		SettingsManager.getInstance().getGlobalSettings().setEnrollment(true);
		SettingsManager.getInstance().getUpgradeSettings().setInstalledVersion("7.4.0.1");
		SettingsManager.getInstance().getGlobalSettings().setEnrollment(false);
		type(server.gatewayHost(), "alice", "secret");
		connect();
		// The upgrade-version toast is shown, and no EnrollDevice request is sent.
		assertEquals(activity.getString(R.string.upgrade_version_toast), ShadowToast.getTextOfLatestToast());
		assertTrue(server.requests("EnrollDevice").isEmpty());
	}

	@Test
	public void aStoppedServerIsAConnectionError() throws Exception {
		UiTestSupport.activateAdmin();
		String host = server.gatewayHost();
		// The server is stopped before Connect so its host no longer answers, and the field is
		// nulled so tearDown skips stopping it again.
		server.stop();
		server = null;
		type(host, "alice", "secret");
		connect();
		assertEquals(activity.getString(R.string.enrollment_connection_error), ShadowToast.getTextOfLatestToast());
		assertFalse(enrolled());
	}

	@Test
	public void laterClosesAndTheTipsOpenHelp() {
		activity.findViewById(R.id.txt_tips).performClick();
		Intent help = UiTestSupport.nextActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		// HelpActivity, built from the intent the tips opened, sets up with a content view.
		assertNotNull(Robolectric.buildActivity(HelpActivity.class, help).setup().get().findViewById(android.R.id.content));

		// Later finishes the screen and leaves the device unenrolled.
		activity.findViewById(R.id.btn_later).performClick();
		assertTrue(activity.isFinishing());
		assertFalse(enrolled());
	}
}
