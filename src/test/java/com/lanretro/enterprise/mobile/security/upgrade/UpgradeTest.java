/*
 * Tests the agent's self-upgrade. A policy from StubServer offers a version, hash and download
 * URL, and the agent applies it. The upgrade then skips a version that is not newer or downloads
 * the APK into private files. It deletes the download when its SHA-256 differs from the offered
 * hash and otherwise opens UpgradeActivity. Debug logging sends upgrade events to the troubleshoot
 * store, which logged() reads back as action codes. The last test shows a valid download is reused
 * until a newer version replaces it.
 */
package com.lanretro.enterprise.mobile.security.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.activitylog.ActivityLogDatabase;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.core.UpgradeSettings;
import com.lanretro.enterprise.mobile.security.policy.PolicyUpdater;
import com.lanretro.enterprise.mobile.security.service.SMSInitService;
import com.lanretro.enterprise.mobile.security.ui.UpgradeActivity;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** Self-upgrade: the policy's offer, download, hash check, the upgrade screen. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	/**
	 * Served as the download; valid offers carry its SHA-256.
	 */
	private static final byte[] APK = "a newer build of the agent".getBytes();
	private StubServer server;
	private Application app;
	/**
	 * Gives each offer a new policy id, SN1 then SN2 and so on.
	 */
	private int serial;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Clears only the two singletons these tests depend on, so each test builds them against
		// its own Application.
		for (Class<?> c : new Class<?>[] {ActivityLogDatabase.class, UpgradeManager.class}) {
			java.lang.reflect.Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		server = StubServer.start();
		server.putFile("/files/MobileSecurity.apk", APK);
		SettingsManager.getInstance().getGlobalSettings().setEnrollment(true);
		// Upgrade events are read from the troubleshoot store, which needs debug logging on.
		SettingsManager.getInstance().getGlobalSettings().setValue("enableDebugLogging", true);
		CommonUtils.saveAccountId(server.gatewayHost());
		CommonUtils.saveAccountKey("key-u");
		// The account id is the stub server's host, and key-u is registered there so policy
		// requests are answered.
		server.addDevice("key-u");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Lowercase hex, two digits per byte; for example, a byte 0x0a becomes "0a".
	 */
	private static String sha256(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * Polls like UiTestSupport.waitFor, about 10 s in all, but fails the test if the condition
	 * still does not hold.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The gateway offers a version; the agent fetches and applies that policy. */
	private void offer(String version, String hash) throws Exception {
		// Pre-increment, so the first offer gets id SN1.
		String id = "SN" + (++serial);
		server.setPolicy(id, "<Policy policyid=\"" + id + "\" guid=\"G\"><ClientPolicy><Setting name=\"UpgradeSettings\">"
				+ "<Item name=\"upgradeEnabled\" type=\"bool\" value=\"true\"/>"
				+ "<Item name=\"availableVersion\" type=\"string\" value=\"" + version + "\"/>"
				+ "<Item name=\"availableVersionHash\" type=\"string\" value=\"" + hash + "\"/>"
				+ "<Item name=\"downloadUrl\" type=\"string\" value=\"" + server.gatewayBase()
				+ "/files/MobileSecurity.apk\"/></Setting></ClientPolicy></Policy>");
		PolicyUpdater.updatePolicy(app, true);
		// the store takes the version, hash and URL one after another, then the policy's serial: wait for the last
		UpgradeSettings upgrade = SettingsManager.getInstance().getUpgradeSettings();
		waitFor(() -> version.equals(upgrade.getAvailableVersion()) && hash.equals(upgrade.getAvailableVersionHash())
				&& upgrade.getDownloadUrl().endsWith("/files/MobileSecurity.apk") && id.equals(upgrade.getSerialNumber()));
	}

	/** Runs the upgrade as the app does after a policy check; returns the screen it opens, or null. */
	private Intent upgrade() throws Exception {
		// Runs the upgrade and idles the looper. It then drains started activities, returning the
		// first UpgradeActivity intent and discarding the rest; null means none was started.
		UpgradeManager.getInstance(app).startUpgrade();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			if (next.getComponent() != null && next.getComponent().getClassName().equals(UpgradeActivity.class.getName())) {
				return next;
			}
		}
		return null;
	}

	private static List<Integer> logged() {
		List<Integer> codes = new ArrayList<Integer>();
		ActivityLogDatabase db = ActivityLogDatabase.getInstance();
		// Collects the action column of every troubleshoot row, in the order the query returns
		// them.
		Cursor c = db.getStore(true).queryEventsBefore(db, null, 0);
		while (c.moveToNext()) {
			codes.add(c.getInt(c.getColumnIndexOrThrow("action")));
		}
		c.close();
		return codes;
	}

	@Test
	public void newerVersionIsDownloadedCheckedAndOffered() throws Exception {
		offer("99.0.0.1", sha256(APK));
		// the next policy check finds nothing new and asks the agent service for the upgrade
		PolicyUpdater.updatePolicy(app, true);
		Intent action = shadowOf(app).getNextStartedService();
		// Skips started services until one whose action ends in .upgrade.
		while (!action.getAction().endsWith(".upgrade")) {
			action = shadowOf(app).getNextStartedService();
		}
		// Delivers that intent to SMSInitService, which runs the upgrade. The loop then waits
		// about 10 s for UpgradeActivity to start.
		Robolectric.buildService(SMSInitService.class, action).create().startCommand(0, 1);
		Intent screen = null;
		for (int i = 0; i < 400 && screen == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null
					&& next.getComponent().getClassName().equals(UpgradeActivity.class.getName())) {
				screen = next;
			}
		}
		assertTrue(screen != null);
		File apk = app.getFileStreamPath("MobileSecurity.apk");
		// The download in private files holds exactly the served bytes, and code 10003 was logged.
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
		assertTrue(logged().contains(10003));

		ActivityController<UpgradeActivity> controller = Robolectric.buildActivity(UpgradeActivity.class, screen).setup();
		// Upgrade starts an ACTION_VIEW install of the downloaded file with the package-archive
		// MIME type and finishes the screen.
		controller.get().findViewById(R.id.btn_upgrade_upgrade).performClick();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		assertTrue(controller.get().isFinishing());

		// A second screen from the same intent: postpone finishes it and starts nothing.
		ActivityController<UpgradeActivity> again = Robolectric.buildActivity(UpgradeActivity.class, screen).setup();
		again.get().findViewById(R.id.btn_upgrade_postpone).performClick();
		assertTrue(again.get().isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void wrongHashDeletesTheDownload() throws Exception {
		// The offered hash belongs to other bytes. The APK is fetched once, then deleted, and code
		// 10004 is logged.
		offer("99.0.0.1", sha256("another file".getBytes()));
		assertNull(upgrade());
		assertEquals(1, server.requests("MobileSecurity.apk").size());
		assertFalse(app.getFileStreamPath("MobileSecurity.apk").exists());
		assertTrue(logged().contains(10004));
	}

	@Test
	public void sameVersionDoesNothing() throws Exception {
		// The installed version is offered: nothing is downloaded and code 10002 is logged.
		offer(CommonUtils.getAppVersion(), sha256(APK));
		assertNull(upgrade());
		assertTrue(server.requests("MobileSecurity.apk").isEmpty());
		assertTrue(logged().contains(10002));
	}

	@Test
	public void aValidDownloadIsKeptUntilANewerOneIsOffered() throws Exception {
		offer("99.0.0.1", sha256(APK));
		assertTrue(upgrade() != null);
		// Both runs open the screen, yet the server saw one download, so the checked file was
		// reused.
		assertTrue(upgrade() != null);
		assertEquals(1, server.requests("MobileSecurity.apk").size());

		byte[] newer = "a still newer build".getBytes();
		server.putFile("/files/MobileSecurity.apk", newer);
		// The newer version makes the agent fetch again and replace the kept file with the new
		// bytes.
		offer("99.0.0.2", sha256(newer));
		assertTrue(upgrade() != null);
		assertEquals(2, server.requests("MobileSecurity.apk").size());
		assertArrayEquals(newer, Files.readAllBytes(app.getFileStreamPath("MobileSecurity.apk").toPath()));
	}
}
