/*
 * Tests the inventory and the activity-log upload against a StubServer under "key-8". An inventory
 * runs in two passes: the first request, with isLocationPrepared false, does the location step and
 * makes the agent start a second request with the flag true, which runPreparedInventory runs and
 * then waits for its ProcessNSE post. The tests also cover an inventory with location reporting
 * off, log events sent in batches and marked uploaded, and a policy that moves the device to a
 * second gateway.
 */
package com.lanretro.enterprise.mobile.security.service;

import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.app;
import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.runService;
import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.lanretro.enterprise.mobile.security.activitylog.ActivityLogDatabase;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.network.LogUploadTask;
import com.lanretro.enterprise.mobile.security.network.NseSyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

import stubserver.StubServer;

/** Inventory with location and the activity-log upload to the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InventoryAndLogUploadTest {
	private static final String P = "com.lanretro.enterprise.mobile.security.";
	private StubServer server;

	/** The system's settings as far as the locator asks them: which location providers are allowed. */
	public static final class LocationProvidersAllowed extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "value" });
			cursor.addRow(new Object[] { "gps" });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		AgentTestSupport.freshProcess();
		server = StubServer.start();
		AgentTestSupport.enrolledWith(server, "key-8");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The inventory request as the inventory alarm sends it. */
	private static Intent inventoryRequest() {
		// isLocationPrepared false marks the first pass, the one that starts the location step.
		return new Intent(P + "inventory").setPackage(app().getPackageName()).putExtra("isLocationPrepared", false);
	}

	/** Runs the inventory request that the agent sent itself once the location step ended. */
	private void runPreparedInventory() throws InterruptedException {
		// startedServices drains the recorded intents; the first one carrying the flag is run, and
		// the rest are dropped.
		for (Intent i : AgentTestSupport.startedServices()) {
			if (i.getBooleanExtra("isLocationPrepared", false)) {
				runService(i);
				// sent, and the inventory's running flag is down again
				waitFor(() -> server.requests("ProcessNSE/key-8").size() > 0 && !NseSyncTask.isRunning());
				return;
			}
		}
		// Reached when no recorded intent carries isLocationPrepared true.
		throw new AssertionError("no inventory after the location step");
	}

	@Test
	public void anInventoryWithTheDevicesLocationReachesTheGateway() throws Exception {
		// Registered under the "settings" authority before the inventory runs, so the locator's
		// query for allowed providers reads "gps".
		ShadowContentResolver.registerProviderInternal("settings", new LocationProvidersAllowed());
		LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// Only GPS is enabled, so the locator asks just that provider.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		runService(inventoryRequest());
		// the locator asks each enabled provider in turn on its own thread: wait for its end
		waitFor(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty()
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("RemoteLocator")));

		// The test later looks for these coordinates in the body that was posted.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5);
		fix.setLongitude(-0.1275);
		fix.setAccuracy(8);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);
		AgentTestSupport.idle(0);
		// An empty listener list shows that the locator removed its listener after the fix, which
		// ends the location step.
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		runPreparedInventory();

		String body = server.requests("ProcessNSE/key-8").get(0).bodyText();
		assertTrue(body, body.contains("<type>Inventory</type>"));
		assertTrue(body, body.contains("51.5") && body.contains("-0.1275"));
		assertTrue(body, body.contains(android.os.Build.VERSION.RELEASE));
	}

	@Test
	public void withoutLocationReportingTheInventoryGoesAtOnceWithoutCoordinates() throws Exception {
		// Location reporting is turned off, and a latitude is stored in the anti-theft settings,
		// so the assertion can show that stored coordinates are not sent either.
		SettingsManager.getInstance().getModule(com.lanretro.enterprise.mobile.security.core.DataSettings.class.getName())
				.setValue("locationReportingEnabled", false);
		SettingsManager.getInstance().getSmsAntiTheft().setLocationLatitude("48.1");
		runService(inventoryRequest().putExtra("isFromSchedule", true));
		// the request that it sends itself is still the scheduled one
		waitFor(() -> shadowOf(app()).getAllStartedServices().stream().anyMatch(i -> i.getBooleanExtra("isLocationPrepared", false)
				&& i.getBooleanExtra("isFromSchedule", false)));
		runPreparedInventory();
		String body = server.requests("ProcessNSE/key-8").get(0).bodyText();
		assertFalse(body, body.contains("48.1") || body.contains("Latitude"));
	}

	@Test
	public void logEventsGoUpInBatchesOfTwentyAndAreMarkedUploaded() throws Exception {
		// 25 events in module 6 with batches of 20 give two posts: the first holds the 20 newest
		// (event 24 down to event 5), the second the last 5 (event 4 down to event 0).
		for (int i = 0; i < 25; i++) {
			PolicyLog.logInfoMessage(app(), 6, "event " + i);
			android.os.SystemClock.sleep(1); // the newest first: each event its own time
		}
		runService(new Intent(P + "uploadlog").setPackage(app().getPackageName()));
		// The wait ends only when both posts have arrived, no row is left with uploaded = 0 and
		// the upload task has stopped.
		waitFor(() -> server.requests("ProcessNSE/key-8").size() >= 2 && notUploaded() == 0 && !LogUploadTask.isRunning());

		List<StubServer.Request> posts = server.requests("ProcessNSE/key-8");
		// Exactly two posts, so no empty third batch is sent.
		assertEquals(2, posts.size());
		assertTrue(posts.get(0).bodyText().contains("<type>Log</type>"));
		assertTrue(posts.get(0).bodyText().contains("event 24"));
		assertTrue(posts.get(1).bodyText().contains("event 0"));
	}

	@Test
	public void aPolicyNamingAnotherGatewayMovesTheDeviceThere() throws Exception {
		StubServer other = StubServer.start();
		try {
			other.addDevice("key-8");
			// The policy's CommSettings item siteServerHost names the second server's host.
			server.setPolicy("S-2", "<Policy policyid=\"S-2\" guid=\"G-2\"><ClientPolicy><Setting name=\"CommSettings\">"
					+ "<Item name=\"siteServerHost\" type=\"string\" value=\"" + other.gatewayHost() + "\"/>"
					+ "</Setting></ClientPolicy></Policy>");
			runService(new Intent(P + "policy").setPackage(app().getPackageName()));
			// the new policy asks for an inventory, which locates first (no provider here) and then goes
			waitFor(() -> AgentTestSupport.actions(shadowOf(app()).getAllStartedServices()).contains(P + "inventory"));
			// The inventory is run by hand from a new intent, and its location-prepared follow-up
			// is then run from the recorded intents.
			runService(new Intent(P + "inventory").setPackage(app().getPackageName()));
			waitFor(() -> shadowOf(app()).getAllStartedServices().stream().anyMatch(i -> i.getBooleanExtra("isLocationPrepared", false)));
			// Drains the recorded intents and runs every one carrying the flag.
			for (Intent i : AgentTestSupport.startedServices()) {
				if (i.getBooleanExtra("isLocationPrepared", false)) {
					runService(i);
				}
			}
			waitFor(() -> other.requests("ProcessNSE/key-8").size() > 0 && !NseSyncTask.isRunning());

			// The first server received no ProcessNSE request, and the stored server address is
			// now the second host.
			assertTrue(server.requests("ProcessNSE").isEmpty());
			assertEquals(other.gatewayHost(), SettingsManager.getInstance().getCommunicationSettings().getServerAddress());
		} finally {
			// The second server is stopped even when an assertion fails; the first one is stopped
			// by tearDown.
			other.stop();
		}
	}

	/**
	 * Counts the rows still marked uploaded = 0; COUNT(*) always returns one row, so moveToFirst
	 * finds it even when the table is empty.
	 */
	private static int notUploaded() {
		Cursor c = ActivityLogDatabase.getInstance().getReadableDatabase().rawQuery(
				"SELECT COUNT(*) FROM events WHERE uploaded = 0", null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}
}
