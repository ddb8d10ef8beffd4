/*
 * Holds the helpers the ui tests share. It resets the app's singletons by reflection and makes the
 * device an enrolled admin. It also pops started activities and services from the application's
 * shadow and advances the main looper. startFromLauncher follows the chain of screens the app
 * opens by itself, building each with Robolectric.
 */
package com.lanretro.enterprise.mobile.security.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.deviceadmin.DeviceAdminHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the ui tests share: the device's state and following the screens the app opens. */
final class UiTestSupport {
	private UiTestSupport() {
	}

	/**
	 * The app's singletons outlive a test in this JVM while each test has a new Application: start
	 * each test from fresh ones, as a new process would.
	 */
	static void freshProcess() {
		// Each name, under the app's package prefix, must be a class with a static field named
		// instance. Clearing it makes the next getInstance build a new object.
		String[] singletons = { "activitylog.ActivityLogDatabase", "scan.ScanManager", "notification.SyncController",
				"protection.WebProtectionHandler", "upgrade.UpgradeManager" };
		for (String name : singletons) {
			try {
				java.lang.reflect.Field f = Class.forName("com.lanretro.enterprise.mobile.security." + name)
						.getDeclaredField("instance");
				f.setAccessible(true);
				f.set(null, null);
			} catch (ReflectiveOperationException e) {
				// A missing class or field fails the test instead of leaving an old singleton in
				// place.
				throw new AssertionError(e);
			}
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Makes this app a device admin (the user's answer to the admin prompt). */
	static void activateAdmin() {
		DevicePolicyManager dpm = (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Registers DeviceAdminHandler as an active admin in the shadow DevicePolicyManager.
		shadowOf(dpm).setActiveAdmin(new ComponentName(app(), DeviceAdminHandler.class));
	}

	/** An enrolled device with device admin active. */
	static void enrolled() {
		activateAdmin();
		SettingsManager.getInstance().getGlobalSettings().setEnrollment(true);
	}

	static Intent nextActivity() {
		// Pops one intent per call and returns null when none are left.
		return shadowOf(app()).getNextStartedActivity();
	}

	static Intent nextService() {
		return shadowOf(app()).getNextStartedService();
	}

	static void idle(long millis) {
		// Advances the main looper's clock by millis and runs the tasks that fall due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds (work on other threads may post to it). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 400 times, 25 ms apart, for about 10 s. It returns quietly when time runs
		// out, so callers must check the condition themselves.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Starts the app from its launcher intent and follows each screen it opens on its own, as a
	 * device would, printing each one. Returns the screens in order.
	 */
	static List<Activity> startFromLauncher() {
		Intent next = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		List<Activity> screens = new ArrayList<Activity>();
		// Stops at a missing or implicit intent, or after 10 screens, so a loop of redirects
		// cannot run forever.
		while (next != null && next.getComponent() != null && screens.size() < 10) {
			Class<? extends Activity> type;
			try {
				type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			Activity screen = Robolectric.buildActivity(type, next).setup().get();
			System.out.println("screen: " + type.getSimpleName());
			screens.add(screen);
			next = nextActivity();
			// A screen may start the next one after a delay, so it allows 2 s of looper time
			// before concluding none was started.
			if (next == null) {
				idle(2000);
				next = nextActivity();
			}
		}
		return screens;
	}
}
