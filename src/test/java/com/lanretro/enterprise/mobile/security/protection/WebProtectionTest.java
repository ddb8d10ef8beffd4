/*
 * Drives web protection end to end under Robolectric. Each test clears the handler and log
 * singletons and lists unsafe addresses on a local stub server. It then turns protection on
 * through the handler and builds the service from the intent the handler started. Pages reach the
 * service as browser URL changes, and the tests read three results: the blocked count in the
 * settings, the pages sent to the browser as started activities, and the action codes in the
 * activity log. Because the check finishes off the test thread, visit waits for a further
 * idle-state entry before anything is asserted.
 */
package com.lanretro.enterprise.mobile.security.protection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.lanretro.enterprise.mobile.security.activitylog.ActivityLogDatabase;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.core.WebProtectionSettings;
import com.lanretro.enterprise.mobile.security.service.WebProtectionService;
import com.lanretro.enterprise.mobile.security.webprotection.urlcheck.UrlSafetyChecker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;

/** Web protection: on/off, the URL reputation check, the block page, continuing. */
@RunWith(RobolectricTestRunner.class)
public class WebProtectionTest {
	private static final String BAD = "http://bad.example/login";
	private StubServer server;
	private Application app;
	private ServiceController<WebProtectionService> controller;
	private WebProtectionService service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Clearing the static instance fields gives each test new singletons, since they outlive a
		// test in this JVM. This must come before any getInstance call below, or the old database
		// and handler would be reused.
		for (Class<?> c : new Class<?>[] {ActivityLogDatabase.class, WebProtectionHandler.class}) {
			java.lang.reflect.Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		UrlSafetyChecker.getInstance().reset();
		SettingsManager.getInstance().getGlobalSettings().setEnrollment(true);
		// Debug logging is on because logged(true), count and visit read the troubleshooting
		// store.
		SettingsManager.getInstance().getGlobalSettings().setValue("enableDebugLogging", true);
		server = StubServer.start();
		// Only this exact address is listed as unsafe; tests add other addresses themselves when
		// they need them.
		server.addUnsafeUrl(BAD);
	}

	@After
	public void tearDown() {
		// Null when a test destroyed the service itself, as turningOffStopsTheService does.
		if (controller != null) {
			controller.destroy();
		}
		server.stop();
	}

	/** The user turns web protection on: the service the action names runs. */
	private void turnOn() {
		// The handler does not run the service: it starts it with an intent that Robolectric only
		// records. The test takes that intent and drives the service lifecycle by hand.
		WebProtectionHandler.getInstance().setProtectionEnabled(true, "user_trigger_anti_phishing");
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals("RUN", start.getStringExtra("webp_action"));
		// Creating and then starting mirrors the system, so onStartCommand sees the RUN action
		// with start id 1.
		controller = Robolectric.buildService(WebProtectionService.class, start).create().startCommand(0, 1);
		service = controller.get();
	}

	private WebProtectionSettings settings() {
		return SettingsManager.getInstance().getWebProtectionSettings();
	}

	/** The action codes of the log entries, oldest first. */
	private static List<Integer> logged(boolean troubleshooting) {
		List<Integer> codes = new ArrayList<Integer>();
		ActivityLogDatabase db = ActivityLogDatabase.getInstance();
		Cursor c = db.getStore(troubleshooting).queryEventsBefore(db, null, 0);
		while (c.moveToNext()) {
			// Each row goes to the front of the list, so the cursor's order comes out reversed.
			codes.add(0, c.getInt(c.getColumnIndexOrThrow("action")));
		}
		c.close();
		return codes;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 200 times at 25 ms, about five seconds, then asserts once more so that a
		// timeout fails the test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The pages the browser was sent to. */
	private List<String> browserPages() {
		List<String> pages = new ArrayList<String>();
		Intent i;
		// Reading drains the queue of started activities, so each call returns only the pages sent
		// since the last call; calling it and ignoring the result discards them.
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			// A started activity aimed at any package other than the browser fails the test
			// instead of being skipped.
			assertEquals("com.android.browser", i.getComponent().getPackageName());
			pages.add(i.getDataString());
		}
		return pages;
	}

	/** Checks a page and waits until the check is over (the state goes back to idle: 5006). */
	private void visit(String url) throws InterruptedException {
		// Counting before the call and then waiting for a higher count still works when earlier
		// visits have already left idle entries.
		final int before = count(5006);
		service.onBrowserUrlChanged(url);
		waitFor(() -> count(5006) > before);
	}

	private static int count(int code) {
		int n = 0;
		for (int c : logged(true)) {
			n += (c == code) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void blocksAnUnsafePageWithTheWarningPage() throws Exception {
		turnOn();
		assertTrue(settings().getUrlReputationEnabled());
		assertTrue(logged(true).contains(5005));

		visit(BAD);
		// A single visit must raise the blocked count by one, write warn.html in the app's files
		// folder and send the browser there as a file: address.
		assertEquals(1, settings().getBlockedAccount());
		File warn = app.getFileStreamPath("warn.html");
		String html = new String(Files.readAllBytes(warn.toPath()), StandardCharsets.UTF_8);
		assertTrue(html.contains("bad.example"));
		assertTrue(html.contains(app.getString(com.lanretro.enterprise.mobile.security.R.string.wp_bad_page_blocked)));
		assertTrue(html.contains(app.getString(com.lanretro.enterprise.mobile.security.R.string.wp_continue)));
		// No %name% placeholder may be left unfilled anywhere in the page.
		assertFalse(html, html.matches("(?s).*%[a-z_]+%.*"));
		List<String> pages = browserPages();
		assertEquals(1, pages.size());
		assertTrue(pages.get(0), pages.get(0).startsWith("file:") && pages.get(0).endsWith("/warn.html"));
		assertTrue(logged(false).contains(5003));

		// A page the browser logs without its scheme has no host: the warning page names the whole address.
		server.addUnsafeUrl("bad.example/nohost");
		visit("bad.example/nohost");
		assertEquals(2, settings().getBlockedAccount());
		html = new String(Files.readAllBytes(warn.toPath()), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("bad.example/nohost"));
	}

	@Test
	public void safePagesPassAndAHostIsAskedOnce() throws Exception {
		turnOn();
		visit("http://good.example/a");
		assertEquals(0, settings().getBlockedAccount());
		assertTrue(browserPages().isEmpty());
		// The first good.example page costs one lookup at the stub server.
		assertEquals(1, server.requests("/brief").size());

		// good.example/b reuses the answer for its host, and the two bad.example pages share one
		// lookup, so the server sees two requests in all while both bad pages count as blocked.
		visit("http://good.example/b");
		visit(BAD);
		visit("http://bad.example/other");
		assertEquals(2, server.requests("/brief").size());
		assertEquals(2, settings().getBlockedAccount());
	}

	@Test
	public void continuingLetsTheBlockedPageThroughOnce() throws Exception {
		turnOn();
		visit(BAD);
		browserPages();
		String html = new String(Files.readAllBytes(app.getFileStreamPath("warn.html").toPath()), StandardCharsets.UTF_8);
		// The continue link is an href ending in ?continue= followed by digits, and the test takes
		// it from the written page instead of building it.
		Matcher m = Pattern.compile("href=\"([^\"]*\\?continue=[0-9]+)\"").matcher(html);
		assertTrue(html, m.find());
		String continueLink = m.group(1);

		// Following the link sends the browser straight to the blocked address.
		service.onBrowserUrlChanged(continueLink);
		assertEquals(BAD, browserPages().get(0));
		// When the browser then reports that address, it passes: the blocked count stays at one
		// and no warning page opens.
		service.onBrowserUrlChanged(BAD);
		assertEquals(1, settings().getBlockedAccount());
		assertTrue(browserPages().isEmpty());

		// The same link a second time sends the browser nowhere, so the pass is good once.
		service.onBrowserUrlChanged(continueLink);
		assertTrue(browserPages().isEmpty());
	}

	@Test
	public void turningOffStopsTheService() throws Exception {
		turnOn();
		WebProtectionHandler.getInstance().setProtectionEnabled(false, "user_trigger_anti_phishing");
		assertFalse(settings().getUrlReputationEnabled());
		// Turning off also goes through a started intent, this time STOP, which is given to the
		// same service instance as start id 2.
		Intent stop = shadowOf(app).getNextStartedService();
		assertEquals("STOP", stop.getStringExtra("webp_action"));
		controller.withIntent(stop).startCommand(0, 2);
		assertTrue(shadowOf(service).isStoppedBySelf());
		controller.destroy();
		controller = null;
		assertEquals(1, count(5006));
		// After destroy, a URL change reaches no checker: the server gets no lookup and no page is
		// opened.
		service.onBrowserUrlChanged(BAD);
		assertEquals(0, server.requests("/brief").size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
