/*
 * Runs the agent's C2DM handling under Robolectric against a stub policy server. A policy naming a
 * push account leads to a REGISTER request. REGISTRATION and RECEIVE broadcasts are then passed
 * through the manifest's receiver to C2DMManager, and the test checks the stored registration, the
 * log entries, a retry alarm after an error, and that nothing runs without enrollment. Each test
 * starts from a fresh process state enrolled with the stub server, which is stopped afterwards.
 */
package com.lanretro.enterprise.mobile.security.c2dm;

import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.actions;
import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.app;
import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.logged;
import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.runService;
import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.startedServices;
import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.core.C2dmRegistration;
import com.lanretro.enterprise.mobile.security.core.DataSettings;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.policy.PolicyUpdater;
import com.lanretro.enterprise.mobile.security.service.AgentTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

import stubserver.StubServer;

/** C2DM: the policy's account registers, the replies and pushes reach C2DMManager. */
@RunWith(RobolectricTestRunner.class)
public class C2dmTest {
	/**
	 * Prefix of the agent's own intent actions, such as P + "policy" and P + "inventory".
	 */
	private static final String P = "com.lanretro.enterprise.mobile.security.";
	/**
	 * Prefix of the C2DM actions REGISTER, REGISTRATION, RECEIVE and RETRY.
	 */
	private static final String C2DM = "com.google.android.c2dm.intent.";
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		AgentTestSupport.freshProcess();
		server = StubServer.start();
		AgentTestSupport.enrolledWith(server, "key-10");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static C2dmRegistration c2dm() {
		return SettingsManager.getInstance().getC2dmRegistration();
	}

	/** A broadcast from the C2DM service (which a run sends itself) through the manifest's receiver. */
	private static List<Intent> broadcast(Intent intent) throws InterruptedException {
		// The category carries the app's package name. The looper is then idled so the receiver
		// runs, and only C2DMManager starts are executed; all started services are returned so
		// callers can inspect the others.
		app().sendBroadcast(intent.addCategory(app().getPackageName()));
		AgentTestSupport.idle(0);
		List<Intent> started = startedServices();
		for (Intent i : started) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(C2DMManager.class.getName())) {
				runService(i);
			}
		}
		return started;
	}

	private void applyPolicy(String serial, String account) throws InterruptedException {
		// The policy's only setting is c2dmEmailAddress, which is the account the agent registers
		// with.
		server.setPolicy(serial, "<Policy policyid=\"" + serial + "\" guid=\"G\"><ClientPolicy><Setting name=\"CommSettings\">"
				+ "<Item name=\"c2dmEmailAddress\" type=\"string\" value=\"" + account + "\"/></Setting></ClientPolicy></Policy>");
		runService(new Intent(P + "policy").setPackage(app().getPackageName()));
		// the policy-update receiver applies every store, the data settings last; the fetch ends after
		waitFor(() -> serial.equals(SettingsManager.getInstance().getModule(DataSettings.class.getName()).getSerialNumber())
				&& !PolicyUpdater.isUpdating());
	}

	/**
	 * Counts REGISTER requests. Each must be aimed at the com.google.android.gsf package and carry
	 * the account as "sender"; any other value fails the test.
	 */
	private static int registerRequests(List<Intent> started) {
		int n = 0;
		for (Intent i : started) {
			if ((C2DM + "REGISTER").equals(i.getAction())) {
				assertEquals("com.google.android.gsf", i.getPackage());
				assertEquals("push@example.com", i.getStringExtra("sender"));
				n++;
			}
		}
		return n;
	}

	@Test
	public void thePolicysAccountRegistersAndAPushFetchesTheCommands() throws Exception {
		applyPolicy("S-1", "push@example.com");
		// Since the next check expects 0, startedServices must drain what it returns, so each
		// check sees only the starts made after the previous call.
		assertEquals(1, registerRequests(startedServices()));

		broadcast(new Intent(C2DM + "REGISTRATION").putExtra("registration_id", "REG-42"));
		// The reply's id is stored along with the c2dm_register reason, an inventory run is
		// started, and log 9 gains an entry coded 9001.
		assertEquals("REG-42", c2dm().getRegistrationId());
		assertEquals(app().getString(R.string.c2dm_register), c2dm().getRegistrationReason());
		assertTrue(actions(startedServices()).contains(P + "inventory"));
		assertTrue(logged(9).get(0).startsWith("9001:"));

		// the stored account is still the account: the next policy does not register again
		applyPolicy("S-2", "push@example.com");
		assertEquals(0, registerRequests(startedServices()));

		// A push with collapse key "commands" starts RemoteCommandService to fetch the pending
		// commands.
		broadcast(new Intent(C2DM + "RECEIVE").putExtra("collapse_key", "commands"));
		List<String> after = actions(startedServices());
		assertTrue(after.toString(), after.contains(".service.RemoteCommandService"));
	}

	@Test
	public void aRegistrationErrorIsLoggedAndRetriedAnHourLater() throws Exception {
		applyPolicy("S-1", "push@example.com");
		// The result is dropped so that the later REGISTER count sees only the retry's request.
		startedServices();
		// Taken before the error arrives, so a retry set at or after before + 3600000 ms is at
		// least an hour away.
		long before = System.currentTimeMillis();
		broadcast(new Intent(C2DM + "REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		String text = app().getString(R.string.c2dm_service_not_available);
		assertTrue(logged(9).contains("9002:" + text));
		// After an error the registration id is the empty string, and the error is logged with
		// code 9002 and its text.
		assertEquals("", c2dm().getRegistrationId());

		ScheduledAlarm retry = AgentTestSupport.alarm(C2DM + "RETRY");
		assertTrue(retry.triggerAtTime >= before + 3600000L);
		// The alarm is fired by hand; every start that follows is run, and it must produce exactly
		// one new REGISTER.
		retry.operation.send();
		AgentTestSupport.idle(0);
		for (Intent i : startedServices()) {
			runService(i); // C2DMManager, handed the RETRY broadcast
		}
		assertEquals(1, registerRequests(startedServices()));
	}

	@Test
	public void nothingIsHandledWhenNotEnrolled() throws Exception {
		// With enrollment off, even C2DMManager is not started, so no service start at all is
		// recorded.
		SettingsManager.getInstance().getGlobalSettings().setEnrollment(false);
		List<Intent> started = broadcast(new Intent(C2DM + "RECEIVE").putExtra("collapse_key", "commands"));
		assertEquals(List.of(), started);
	}
}
