/*
 * Tests that starting SMSInitService sets up its repeating alarms, registers the battery and
 * screen-on receivers, logs the agent start and records a first-install time. It also tests that
 * the hourly alarm's intent, run as a service, schedules a due malware scan, and that a
 * time-change broadcast keeps the alarms. Each test begins from fresh singletons and a device
 * enrolled under "key-5" with its own StubServer, which tearDown stops.
 */
package com.lanretro.enterprise.mobile.security.service;

import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.alarm;
import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.app;
import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.logged;
import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.runService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.core.AgentStatus;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The agent service: its start, its alarms and the hourly alarm's event queue. */
@RunWith(RobolectricTestRunner.class)
public class AgentServiceTest {
	/**
	 * Prefix of the app's action strings; alarm(P + name) matches an alarm only by the exact
	 * action of its saved intent.
	 */
	private static final String P = "com.lanretro.enterprise.mobile.security.";
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		// freshProcess must come before enrolledWith, because enrolledWith writes through the
		// SettingsManager that freshProcess initializes again.
		AgentTestSupport.freshProcess();
		server = StubServer.start();
		AgentTestSupport.enrolledWith(server, "key-5");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void theAgentServiceStartsWithItsAlarmsReceiversAndLogEntry() throws Exception {
		runService(new Intent(app(), SMSInitService.class));

		// actions and intervals are parallel arrays: RemoteCommandService must repeat every
		// 1800000 ms (30 minutes), the other four every 3600000 ms (one hour).
		String[] actions = { "RemoteCommandService", "policy", "inventory", "uploadlog", "alarm.onalarm" };
		long[] intervals = { 1800000L, 3600000L, 3600000L, 3600000L, 3600000L };
		for (int i = 0; i < actions.length; i++) {
			ScheduledAlarm a = alarm(P + actions[i]);
			assertNotNull(actions[i], a);
			assertEquals(actions[i], intervals[i], a.interval);
			// each alarm reaches a service of the app
			Intent fired = shadowOf(a.operation).getSavedIntent();
			assertNotNull(actions[i], app().getPackageManager().resolveService(fired, 0));
		}
		List<String> receivers = new ArrayList<String>();
		// Collects the simple class names of the receivers registered at run time, so the check
		// below matches on names alone.
		for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers()) {
			receivers.add(w.broadcastReceiver.getClass().getSimpleName());
		}
		assertTrue(receivers.toString(), receivers.contains("BatteryReceiver") && receivers.contains("ScreenOnReceiver"));
		// Module 6 must hold an entry with action 0 and the agent-start string, in the
		// "action:description" form that logged builds.
		assertTrue(logged(6).contains("0:" + app().getString(R.string.log_agent_start)));
		// The first-install time must no longer be -1 once the service has started.
		assertNotEquals(-1L, SettingsManager.getInstance().getUpdateSettings().getFirstInstallTime().longValue());
	}

	@Test
	public void theHourlyAlarmRunsTheTasksThatAreDue() throws Exception {
		SettingsManager.getInstance().getUpdateSettings().setValue("liveupdateEnabled", false);
		runService(new Intent(app(), SMSInitService.class));

		// never scanned: the scheduled scan is due
		runService(shadowOf(alarm(P + "alarm.onalarm").operation).getSavedIntent());
		// The scan alarm is set off the test thread, so waitFor keeps running the main looper
		// until it appears.
		AgentTestSupport.waitFor(() -> alarm(P + "malwarescan.scan") != null);
		ScheduledAlarm later = alarm(P + "malwarescan.scan");
		// a device up for less than ten minutes postpones the scan by ten minutes
		assertEquals(1, shadowOf(later.operation).getSavedIntent().getIntExtra("MST_ID", 0));
	}

	@Test
	public void aClockSetBackKeepsTheAlarmsAndALongIntervalKeepsItsLength() throws Exception {
		AgentStatus status = SettingsManager.getInstance().getGlobalSettings();
		status.setValue("inventoryInterval", 2592000); // 30 days
		// Last policy and command syncs one hour ahead make the current clock look set back from
		// them.
		status.setLastPolicySyncTime(System.currentTimeMillis() + 3600000L);
		status.setLastCommandSyncTime(System.currentTimeMillis() + 3600000L);
		// idle(0) runs the time-change receivers that the broadcast queued on the main looper.
		app().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		AgentTestSupport.idle(0);

		assertNotNull(alarm(P + "policy"));
		assertNotNull(alarm(P + "RemoteCommandService"));
		// 2592000 seconds times 1000 gives 2592000000 ms, above Integer.MAX_VALUE (2147483647), so
		// the interval must be computed without int overflow to keep its 30 days.
		assertEquals(2592000000L, alarm(P + "inventory").interval);
	}
}
