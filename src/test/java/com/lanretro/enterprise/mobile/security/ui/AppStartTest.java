/*
 * Tests the app's start from the launcher: a new device goes from SplashActivity through
 * RootNavigationActivity to EnrollmentActivity, and an enrolled device with active admin reaches
 * MainScreenActivity. Enrollment without admin still ends at enrollment, and the splash starts the
 * next screen only after two seconds and consumes Back. UiTestSupport supplies fresh singletons
 * and the list of screens reached.
 */
package com.lanretro.enterprise.mobile.security.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.service.ApplicationLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start, from the launcher intent through the manifest's Application class.
 * Also the README's start command: it prints the screens reached.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() {
		UiTestSupport.freshProcess();
	}

	private static List<String> names(List<Activity> screens) {
		List<String> names = new ArrayList<String>();
		for (Activity a : screens) {
			names.add(a.getClass().getSimpleName());
		}
		return names;
	}

	@Test
	public void newDeviceGoesFromSplashToEnrollment() {
		// Robolectric creates the manifest's Application class, so the current Application is an
		// ApplicationLauncher.
		assertTrue(UiTestSupport.app() instanceof ApplicationLauncher);
		List<Activity> screens = UiTestSupport.startFromLauncher();
		assertEquals(List.of("SplashActivity", "RootNavigationActivity", "EnrollmentActivity"), names(screens));
		// Splash and root navigation both finish once they have handed on to the next screen.
		assertTrue(screens.get(0).isFinishing());
		assertTrue(screens.get(1).isFinishing());
	}

	@Test
	public void enrolledDeviceWithAdminGoesToMainScreen() {
		UiTestSupport.enrolled();
		List<Activity> screens = UiTestSupport.startFromLauncher();
		assertEquals(List.of("SplashActivity", "RootNavigationActivity", "MainScreenActivity"), names(screens));
	}

	@Test
	public void enrolledWithoutAdminGoesToEnrollment() {
		// The enrollment flag is set without activating device admin, so the third screen is still
		// enrollment.
		SettingsManager.getInstance().getGlobalSettings().setEnrollment(true);
		List<Activity> screens = UiTestSupport.startFromLauncher();
		assertEquals("EnrollmentActivity", names(screens).get(2));
	}

	@Test
	public void splashWaitsTwoSecondsAndIgnoresBack() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent()).setup().get();
		// After 1900 ms no screen has started; Back is consumed (true) without finishing the
		// splash, and after 100 ms more, 2000 in all, RootNavigationActivity starts.
		UiTestSupport.idle(1900);
		assertNull(UiTestSupport.nextActivity());
		assertTrue(splash.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null));
		assertTrue(!splash.isFinishing());
		UiTestSupport.idle(100);
		assertEquals(RootNavigationActivity.class.getName(), UiTestSupport.nextActivity().getComponent().getClassName());
	}
}
