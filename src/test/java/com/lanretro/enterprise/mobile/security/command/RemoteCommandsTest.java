/*
 * Robolectric tests for remote commands, run end to end against a StubServer. Commands are queued
 * under the enrolled key "key-7", the command service is started as its alarm would start it, and
 * the test then reads the device-policy shadow, the anti-theft state, the actions of the services
 * started and the entries logged under 7. setUp resets the process before enrolling against a
 * freshly started server, so no settings, files or queued commands carry over between tests. The
 * restart test skips the fetch: it writes command.xml and the cursor by hand and lets
 * dispatchPending resume from them.
 */
package com.lanretro.enterprise.mobile.security.command;

import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.actions;
import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.app;
import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.logged;
import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.runService;
import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.startedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.core.SmsAntiTheft;
import com.lanretro.enterprise.mobile.security.deviceadmin.DeviceAdminHandler;
import com.lanretro.enterprise.mobile.security.service.AgentTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

/** Remote commands: fetched from the gateway stand-in, parsed, run in order, resumed after a restart. */
@RunWith(RobolectricTestRunner.class)
public class RemoteCommandsTest {
	/**
	 * A new server per test, stopped in tearDown; its queue and request log start empty.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		AgentTestSupport.freshProcess();
		server = StubServer.start();
		// enrolledWith needs the running server, so it must follow start; every queueCommand below
		// uses this same key.
		AgentTestSupport.enrolledWith(server, "key-7");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static SmsAntiTheft antiTheft() {
		return SettingsManager.getInstance().getSmsAntiTheft();
	}

	/**
	 * Its Robolectric shadow records the last password set and how many wipes were asked for.
	 */
	private static DevicePolicyManager dpm() {
		return (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	/** The command service as the command alarm starts it. */
	private static void fetchCommands() throws InterruptedException {
		// setPackage makes the intent explicit, so the command service is resolved inside this
		// app.
		Intent intent = new Intent("com.lanretro.enterprise.mobile.security.RemoteCommandService").setPackage(app().getPackageName());
		// The isFromServer extra is set as the command alarm sets it.
		intent.putExtra("isFromServer", true);
		runService(intent);
	}

	@Test
	public void queuedCommandsRunInOrderAndEachIsLogged() throws Exception {
		// The screen text carries an escaped ampersand, and the stored text must hold a plain "&",
		// so the command parser unescapes entities.
		server.queueCommand("key-7", "<command cmdid=\"1\" cmd=\"Lock\"><passcode>4711</passcode><screentext>Desk 4 &amp; call 0171</screentext></command>");
		// Dance is not a command the agent runs: it starts no service and logs nothing, so six
		// queued commands yield five log entries.
		server.queueCommand("key-7", "<command cmdid=\"2\" cmd=\"Dance\"/>");
		server.queueCommand("key-7", "<command cmdid=\"3\" cmd=\"Scan\"/>");
		server.queueCommand("key-7", "<command cmdid=\"4\" cmd=\"LiveUpdate\"/>");
		server.queueCommand("key-7", "<command cmdid=\"5\" cmd=\"GetPolicy\"/>");
		server.queueCommand("key-7", "<command cmdid=\"6\" cmd=\"SendInfo\"/>");
		AgentTestSupport.idle(11 * 60 * 1000); // a device up for more than ten minutes scans at once
		fetchCommands();

		// The passcode of the Lock command becomes the device password through the policy manager.
		assertEquals("4711", shadowOf(dpm()).getLastSetPassword());
		assertTrue(antiTheft().getLockStatus());
		assertEquals("Desk 4 & call 0171", antiTheft().getScreenText());
		List<String> started = actions(startedServices());
		// Scan, LiveUpdate and GetPolicy each start one action, and SendInfo starts both inventory
		// and uploadlog, so the four commands give five actions after the refetch.
		String p = "com.lanretro.enterprise.mobile.security.";
		// after a non-empty list the service fetches again; then each command's action, in order
		assertEquals(List.of(".service.RemoteCommandService", p + "malwarescan.scan", p + "liveupdate.doupdate", p + "policy",
				p + "inventory", p + "uploadlog"), started);
		List<String> log = logged(7);
		assertEquals(5, log.size());
		// One code per logged command in queue order: Lock, Scan, LiveUpdate, GetPolicy, SendInfo;
		// the skipped Dance has none.
		String[] codes = { "7001", "7009", "7010", "7008", "7007" };
		for (int i = 0; i < codes.length; i++) {
			assertTrue(log.get(i), log.get(i).startsWith(codes[i] + ":"));
		}
		// The command file is gone once the whole list has run; a file left behind is what a
		// restart resumes from.
		assertFalse(app().getFileStreamPath("command.xml").exists());

		// the lock is kept: the screen coming on shows the lock text again; the right password ends it
		ShadowToast.reset();
		// The screen-on receiver is registered at run time, so without this call the broadcast
		// below reaches nothing.
		CommandScheduler.registerScreenReceiver(app()); // as the agent service does
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// idle(0) runs the main looper, so the broadcast is delivered before the toast is read.
		AgentTestSupport.idle(0);
		assertEquals("Desk 4 & call 0171", ShadowToast.getTextOfLatestToast());
		// The explicit class routes the broadcast to DeviceAdminHandler, which clears the lock
		// flag and empties the screen text.
		app().sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED)
				.setClassName(app(), "com.lanretro.enterprise.mobile.security.deviceadmin.DeviceAdminHandler"));
		AgentTestSupport.idle(0);
		assertFalse(antiTheft().getLockStatus());
		assertEquals("", antiTheft().getScreenText());
	}

	@Test
	public void wipeRunsOnceAndAShortPasscodeIsRefusedAndLogged() throws Exception {
		// A two-digit passcode is refused: the Lock fails and is logged as 7002, and "12" never
		// becomes the password.
		server.queueCommand("key-7", "<command cmdid=\"1\" cmd=\"Lock\"><passcode>12</passcode><screentext>x</screentext></command>");
		server.queueCommand("key-7", "<command cmdid=\"2\" cmd=\"Wipe\"><passcode>9876</passcode><screentext>Lost</screentext></command>");
		// The second Wipe is still logged as 7005, yet the wipe count stays at 1.
		server.queueCommand("key-7", "<command cmdid=\"3\" cmd=\"Wipe\"/>");
		fetchCommands();

		assertEquals(1, shadowOf(dpm()).getWipeCalledTimes());
		assertEquals("9876", shadowOf(dpm()).getLastSetPassword());
		List<String> log = logged(7);
		assertEquals(3, log.size());
		assertTrue(log.get(0).startsWith("7002:"));
		assertTrue(log.get(1).startsWith("7005:") && log.get(2).startsWith("7005:"));
	}

	@Test
	public void aLockWithoutDeviceAdminFailsAndIsLogged() throws Exception {
		// With the admin gone the Lock cannot run; it fails with the same 7002 code as a refused
		// passcode.
		dpm().removeActiveAdmin(new ComponentName(app(), DeviceAdminHandler.class));
		server.queueCommand("key-7", "<command cmdid=\"1\" cmd=\"Lock\"><passcode>4711</passcode></command>");
		fetchCommands();
		assertFalse(antiTheft().getLockStatus());
		assertTrue(logged(7).get(0).startsWith("7002:"));
	}

	@Test
	public void aRestartResumesWithTheCommandAfterTheLastFinishedOne() throws Exception {
		// The loader's file keeps the namespaced commands wrapper around the command list.
		String xml = "<commands xmlns=\"http://lanretro.com/MobileSecurity\"><command cmdid=\"1\" cmd=\"Scan\"/>"
				+ "<command cmdid=\"2\" cmd=\"LiveUpdate\"/><command cmdid=\"3\" cmd=\"GetPolicy\"/></commands>";
		// what the loader leaves when the process dies after the first of three commands
		java.io.FileOutputStream out = app().openFileOutput("command.xml", 0);
		out.write(xml.getBytes("UTF-8"));
		out.close();
		// isProcessing true with cursor 1 means the command at index 0 (Scan) finished, so Scan is
		// not run again; LiveUpdate and GetPolicy follow.
		SettingsManager.getInstance().getSmsCommand().setIsProcessing(true);
		SettingsManager.getInstance().getSmsCommand().setCursor(1);

		// dispatchPending only starts the command service; the test runs that one start itself.
		CommandScheduler.dispatchPending(app()); // as the application does at its start
		List<Intent> started = startedServices();
		assertEquals(1, started.size());
		runService(started.get(0));

		String p = "com.lanretro.enterprise.mobile.security.";
		// the rest of the list, then a fetch of what the gateway queued meanwhile
		assertEquals(List.of(".service.RemoteCommandService", p + "liveupdate.doupdate", p + "policy"),
				actions(startedServices()));
		// After the list ends, the cursor is back at 0 and the file is deleted, so the next start
		// does not resume.
		assertEquals(0, SettingsManager.getInstance().getSmsCommand().getCursor().intValue());
		assertFalse(app().getFileStreamPath("command.xml").exists());
		// The refetch is only a started intent the test never runs, so no PendingCommands request
		// reaches the server.
		assertTrue(server.requests("PendingCommands").isEmpty());
	}
}
