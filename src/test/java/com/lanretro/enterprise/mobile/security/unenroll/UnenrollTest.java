/*
 * Checks that three paths end in the same unenrolled state: an UnEnroll command fetched from
 * StubServer, the server no longer knowing the device, and device admin being disabled. Setup
 * enrolls the device with key-9 and runs SMSInitService so the agent's alarms exist. It then
 * drains the services started so far and logs a marker entry that the final log upload must carry.
 * assertUnenrolled waits for the background unenroll and upload before checking alarms and device
 * admin.
 */
package com.lanretro.enterprise.mobile.security.unenroll;

import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.actions;
import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.alarms;
import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.app;
import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.logged;
import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.runService;
import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.deviceadmin.DeviceAdminHandler;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.network.LogUploadTask;
import com.lanretro.enterprise.mobile.security.service.AgentTestSupport;
import com.lanretro.enterprise.mobile.security.service.SMSInitService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.StubServer;

/** Unenroll, from the UnEnroll command, the gateway's "unknown device" answer and device admin turned off. */
@RunWith(RobolectricTestRunner.class)
public class UnenrollTest {
	/**
	 * Prefix of the app's package, used for implicit service actions and for matching
	 * started-service actions.
	 */
	private static final String P = "com.lanretro.enterprise.mobile.security.";
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		AgentTestSupport.freshProcess();
		server = StubServer.start();
		AgentTestSupport.enrolledWith(server, "key-9");
		runService(new Intent(app(), SMSInitService.class)); // the running agent, with its alarms
		// Discards the services started so far, so later calls list only those the unenroll
		// starts.
		AgentTestSupport.startedServices();
		// Marker that must appear in the log body the server receives during unenroll.
		PolicyLog.logInfoMessage(app(), 6, "before unenroll");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void fetchCommands() throws InterruptedException {
		// Starts the command service by implicit action; running it is what contacts the stub
		// server.
		runService(new Intent(P + "RemoteCommandService").setPackage(app().getPackageName()));
	}

	/** Unenrolled, agent alarms cancelled, device admin removed, the last log sent. */
	private void assertUnenrolled() throws InterruptedException {
		// Waits until enrollment is cleared and the Unenroller has stopped running.
		waitFor(() -> !SettingsManager.getInstance().getGlobalSettings().getEnrollment() && !Unenroller.isRunning());
		// The last log goes to the ProcessNSE/key-9 path. The wait ends when a body holds the
		// marker and no LogUploadTask is still running.
		waitFor(() -> server.requests("ProcessNSE/key-9").stream().anyMatch(r -> r.bodyText().contains("before unenroll"))
				&& !LogUploadTask.isRunning());
		// Every alarm the agent scheduled at setup has been cancelled.
		assertEquals(List.of(), alarms());
		DevicePolicyManager dpm = (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
		assertFalse(dpm.isAdminActive(new ComponentName(app(), DeviceAdminHandler.class)));
		assertEquals("00000000000000000000000000", CommonUtils.getSerialNumber());
	}

	@Test
	public void theUnenrollCommandUnenrollsTheDevice() throws Exception {
		server.queueCommand("key-9", "<command cmdid=\"1\" cmd=\"UnEnroll\"/>");
		fetchCommands();
		assertUnenrolled();

		List<Intent> started = AgentTestSupport.startedServices();
		List<String> requests = actions(started);
		assertTrue(requests.toString(), requests.contains(P + "collector") && requests.contains(P + "webprotection"));
		// The collector request carries args 4, and web protection carries STOP.
		for (Intent i : started) {
			if (i.getAction() != null && i.getAction().endsWith("collector")) {
				assertEquals(4, i.getShortExtra("args", (short) 0));
			} else if (i.getAction() != null && i.getAction().endsWith("webprotection")) {
				assertEquals("STOP", i.getStringExtra("webp_action"));
			}
		}
		// SMSInitService, the running agent, is stopped.
		assertEquals(SMSInitService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertTrue(logged(7).get(0).startsWith("7006:"));
	}

	@Test
	public void anUnknownDeviceAnswerUnenrolls() throws Exception {
		// The server now answers the command fetch as if the device were unknown.
		server.forgetDevice("key-9");
		fetchCommands();
		assertUnenrolled();
	}

	@Test
	public void turningDeviceAdminOffUnenrolls() throws Exception {
		// An explicit component delivers the disable broadcast to DeviceAdminHandler. Idling the
		// looper then runs the receiver.
		app().sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED)
				.setComponent(new ComponentName(app(), DeviceAdminHandler.class)));
		AgentTestSupport.idle(0);
		assertUnenrolled();
		assertTrue(logged(8).get(0).startsWith("8002:"));
	}
}
