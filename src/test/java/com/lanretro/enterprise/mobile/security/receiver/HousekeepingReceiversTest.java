/*
 * Checks the agent's broadcast receivers for network, storage, packages, clock, calls and battery
 * on a fresh enrolled process whose server is a local stub. Each broadcast is sent the way the
 * manifest routes it. Tests read what the receivers did from recorded side effects: started agent
 * service actions, log entries, alarms, toasts and settings. send idles the main looper after
 * every broadcast, so receiver work posted there is done before the assertions. The last test
 * repeats the broadcasts unenrolled and expects none of those effects.
 */
package com.lanretro.enterprise.mobile.security.receiver;

import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.actions;
import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.alarm;
import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.alarms;
import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.app;
import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.logged;
import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.startedServices;
import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.core.LiveUpdateStatus;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.core.SmsAntiTheft;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.network.LogUploadTask;
import com.lanretro.enterprise.mobile.security.service.AgentTestSupport;
import com.lanretro.enterprise.mobile.security.service.SMSInitService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The housekeeping receivers, each sent its broadcast through the manifest. */
@RunWith(RobolectricTestRunner.class)
public class HousekeepingReceiversTest {
	/**
	 * Package prefix shared by the agent's intent actions and alarm names; requests() keeps only
	 * actions that start with it.
	 */
	private static final String P = "com.lanretro.enterprise.mobile.security.";
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		AgentTestSupport.freshProcess();
		server = StubServer.start();
		AgentTestSupport.enrolledWith(server, "key-r");
		AgentTestSupport.idle(11 * 60 * 1000); // up for more than ten minutes: scans start at once
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Delivers the broadcast as the manifest routes it. This Robolectric drops the data schemes of
	 * manifest receivers, so a broadcast with data goes to each receiver the manifest names for it.
	 */
	private static void send(Intent intent) {
		if (intent.getData() == null) {
			app().sendBroadcast(intent);
		} else {
			for (ResolveInfo r : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
				// The copy keeps the action, data and extras and only adds the explicit class, so
				// each receiver the manifest names gets one broadcast.
				app().sendBroadcast(new Intent(intent).setClassName(app(), r.activityInfo.name));
			}
		}
		// Idling for zero time runs what is already due on the main looper without moving the
		// clock.
		AgentTestSupport.idle(0);
	}

	/** The agent's own service requests (not the collector's). */
	private static List<String> requests() {
		List<String> agent = new ArrayList<String>();
		for (String action : actions(startedServices())) {
			// Service starts from other packages, such as the collector's, fall outside the prefix
			// and are dropped.
			if (action.startsWith(P)) {
				agent.add(action);
			}
		}
		return agent;
	}

	private static Intent connected() {
		// A Wi-Fi network that is connected and available, carried as the connectivity broadcast's
		// extra.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
	}

	private static Intent ringing(int state) {
		TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		// The state is set on the telephony shadow, not put in the intent, and the broadcast
		// itself is sent bare.
		shadowOf(phone).setCallState(state);
		return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
	}

	private static Intent packageIntent(String action, String name) {
		return new Intent(action, Uri.parse("package:" + name));
	}

	@Test
	public void aConnectionRetriesLiveUpdateAndAfterUnenrollFlushesTheLog() throws Exception {
		LiveUpdateStatus update = SettingsManager.getInstance().getUpdateSettings();
		update.setValue("liveupdateEnabled", true);
		update.setTriggerOnNetworkAvailable(true);
		// With live update enabled and set to run when a network comes up, one connectivity
		// broadcast asks for exactly one doupdate service, and the first entry logged(4) returns
		// starts with 4019.
		send(connected());
		assertEquals(List.of(P + "liveupdate.doupdate"), requests());
		assertTrue(logged(4).get(0).startsWith("4019:"));

		// Once unenrolled, the same broadcast starts no agent service but still sends the waiting
		// policy log to the server's ProcessNSE path for key-r. The wait also needs the upload
		// task to have ended, so it does not outlive the test.
		SettingsManager.getInstance().getGlobalSettings().setEnrollment(false);
		PolicyLog.logInfoMessage(app(), 8, "left behind");
		send(connected());
		waitFor(() -> server.requests("ProcessNSE/key-r").stream().anyMatch(r -> r.bodyText().contains("left behind"))
				&& !LogUploadTask.isRunning());
		assertEquals(List.of(), requests());
	}

	@Test
	public void aMountedCardAndANewPackageAreScanned() throws Exception {
		// A mounted card starts one malwarescan.scan request with MST_ID 4.
		send(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/sdcard")));
		List<Intent> started = startedServices();
		assertEquals(List.of(P + "malwarescan.scan"), actions(started));
		assertEquals(4, started.get(0).getIntExtra("MST_ID", 0));

		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.fresh";
		// Installed before the broadcast, so the package manager already knows the package when
		// the receiver runs.
		shadowOf(app().getPackageManager()).installPackage(info);
		send(packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.example.fresh"));
		started = startedServices();
		// Other services may start on a package add; only the SMSInitService start is checked, for
		// MST_ID 2 and the new package's PackageInfo.
		started.removeIf(i -> !i.getComponent().getClassName().endsWith(".SMSInitService"));
		assertEquals(1, started.size());
		assertEquals(2, started.get(0).getIntExtra("MST_ID", 0));
		assertEquals("com.example.fresh", ((PackageInfo) started.get(0).getParcelableExtra("scan_packge_info")).packageName);
		// resolveService finding a match shows the intent names a service the manifest declares.
		assertNotNull(app().getPackageManager().resolveService(started.get(0), PackageManager.MATCH_ALL));

		// A removal ends with a scan_result_changed broadcast, the last one sent.
		send(packageIntent(Intent.ACTION_PACKAGE_REMOVED, "com.example.fresh"));
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		assertEquals(P + "scan_result_changed", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void aClockChangeSetsTheAgentAlarmsAgain() {
		// One clock change must set all four agent alarms again, each looked up by its name under
		// the prefix.
		send(new Intent(Intent.ACTION_TIME_CHANGED));
		for (String action : new String[] { "RemoteCommandService", "policy", "inventory", "uploadlog" }) {
			assertNotNull(action, alarm(P + action));
		}
	}

	@Test
	public void aCallRingingOnALockedDeviceShowsTheLockAgain() {
		SmsAntiTheft antiTheft = SettingsManager.getInstance().getSmsAntiTheft();
		// The lock text set here is what the toast must show on ringing; going back to idle clears
		// the incoming-call flag.
		antiTheft.setLockStatus(true);
		antiTheft.setScreenText("Please return");
		send(ringing(TelephonyManager.CALL_STATE_RINGING));
		assertEquals("Please return", ShadowToast.getTextOfLatestToast());
		assertTrue(antiTheft.getIncomingCall());
		send(ringing(TelephonyManager.CALL_STATE_IDLE));
		assertEquals(false, antiTheft.getIncomingCall());
	}

	@Test
	public void aLowBatteryMakesScansWaitUntilCharging() throws Exception {
		AgentTestSupport.runService(new Intent(app(), SMSInitService.class)); // registers the battery receiver
		// At 5 of 100 and discharging, scans are not eligible. Charging at the same level makes
		// them eligible, and at 60 of 100 discharging is enough.
		send(battery(5, BatteryManager.BATTERY_STATUS_DISCHARGING));
		assertFalse(CommonUtils.isEligible());
		send(battery(5, BatteryManager.BATTERY_STATUS_CHARGING));
		assertTrue(CommonUtils.isEligible());
		send(battery(60, BatteryManager.BATTERY_STATUS_DISCHARGING));
		assertTrue(CommonUtils.isEligible());
	}

	private static Intent battery(int level, int status) {
		// A scale of 100 makes the level a percentage.
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100).putExtra("status", status);
	}

	@Test
	public void notEnrolledTheReceiversDoNothing() {
		SmsAntiTheft antiTheft = SettingsManager.getInstance().getSmsAntiTheft();
		antiTheft.setLockStatus(true);
		antiTheft.setScreenText("Please return");
		SettingsManager.getInstance().getUpdateSettings().setTriggerOnNetworkAvailable(true);
		// Enrollment is off and the server address is empty, so no broadcast below may start an
		// agent service, set an alarm or show a toast, even though the lock and the network
		// trigger are set.
		SettingsManager.getInstance().getGlobalSettings().setEnrollment(false);
		SettingsManager.getInstance().getCommunicationSettings().setServerAddress("");

		send(connected());
		send(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/sdcard")));
		send(packageIntent(Intent.ACTION_PACKAGE_ADDED, app().getPackageName()));
		send(new Intent(Intent.ACTION_TIME_CHANGED));
		send(ringing(TelephonyManager.CALL_STATE_RINGING));

		assertEquals(List.of(), requests());
		assertEquals(List.of(), alarms());
		assertNull(ShadowToast.getLatestToast());
	}
}
