/*
 * Helpers shared by the agent tests. freshProcess clears the app's singletons by reflection and
 * rebinds settings to the current Application, and enrolledWith marks the device enrolled against
 * a StubServer. runService then drives a manifest service through its lifecycle, and alarms,
 * startedServices and logged read back the state that services left. idle and waitFor drive the
 * main Looper so that work posted from other threads runs. Tests call freshProcess, then
 * enrolledWith, then runService.
 */
package com.lanretro.enterprise.mobile.security.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import com.lanretro.enterprise.mobile.security.activitylog.ActivityLogDatabase;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.deviceadmin.DeviceAdminHandler;
import com.lanretro.enterprise.mobile.security.network.CommandValidator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** What the agent's tests share: a fresh process, an enrolled device, services run as the system would. */
public final class AgentTestSupport {
	private AgentTestSupport() {
	}

	/**
	 * The Application changes with every test, so callers fetch it through this method each time
	 * instead of keeping it.
	 */
	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Each test has a new Application (started through the manifest's ApplicationLauncher) while the
	 * app's singletons outlive it in this JVM: start each test from fresh ones, as a new process would.
	 */
	public static void freshProcess() throws Exception {
		// Each name is a class under the app's package with a static field called "instance"; a
		// missing class or field throws and fails the setup.
		String[] singletons = { "activitylog.ActivityLogDatabase", "scan.ScanManager", "scan.EngineManager",
				"notification.SyncController", "protection.WebProtectionHandler", "upgrade.UpgradeManager",
				"remote.AlarmSound", "remote.LocationTracker", "common.AlarmDispatcher", "common.EventQueue",
				"network.CommandValidator" };
		for (String name : singletons) {
			java.lang.reflect.Field f = Class.forName("com.lanretro.enterprise.mobile.security." + name)
					.getDeclaredField("instance");
			f.setAccessible(true);
			// A singleton that is an SQLiteOpenHelper is closed before its reference is dropped,
			// so its open database does not outlive the test.
			if (f.get(null) instanceof SQLiteOpenHelper) {
				((SQLiteOpenHelper) f.get(null)).close();
			}
			f.set(null, null);
		}
		// Once the singletons are cleared, the app context and settings are bound to this test's
		// Application.
		CommonUtils.setAppContext(app());
		SettingsManager.initialize(app());
	}

	/** An enrolled device with active device admin whose gateway is the stand-in, under the account key. */
	public static void enrolledWith(StubServer server, String key) {
		DevicePolicyManager dpm = (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
		shadowOf(dpm).setActiveAdmin(new ComponentName(app(), DeviceAdminHandler.class));
		SettingsManager.getInstance().getGlobalSettings().setEnrollment(true);
		SettingsManager.getInstance().getCommunicationSettings().setServerAddress(server.gatewayHost());
		SettingsManager.getInstance().getCommunicationSettings().setResourceId(key);
		// The key goes to the server as well as into the settings, so both sides use the same
		// resource id.
		server.addDevice(key);
		// no random wait before a scheduled exchange; a client that trusts the stand-in
		SettingsManager.getInstance().getGlobalSettings().setValue("randomizationFactor", 1);
		CommandValidator.getInstance().onConnectivityChanged();
	}

	/**
	 * Runs the app's service that the intent addresses (its class, or an action of the manifest) as
	 * the system would: created, started once, and an IntentService until it has stopped itself.
	 */
	public static Service runService(Intent intent) throws InterruptedException {
		// An intent that carries only an action resolves through the manifest's intent filters; if
		// nothing matches, the AssertionError names the intent.
		ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
		if (info == null) {
			throw new AssertionError("no service for " + intent);
		}
		Class<? extends Service> type;
		try {
			type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// startCommand(0, 1) delivers one start with flags 0 and start id 1.
		ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
		Service service = controller.get();
		// An IntentService handles the intent on its worker thread and stops itself, so the helper
		// polls until then and destroys it; any other service is left created.
		if (service instanceof IntentService) {
			waitFor(() -> shadowOf(service).isStoppedBySelf());
			controller.destroy();
		}
		// idle(0) runs whatever is already due on the main looper without moving its clock.
		idle(0);
		return service;
	}

	/** The service intents the app started (and Robolectric only recorded) since the last call. */
	public static List<Intent> startedServices() {
		List<Intent> started = new ArrayList<Intent>();
		// getNextStartedService removes each intent as it returns it, so a later call returns only
		// intents started after this one.
		for (Intent i = shadowOf(app()).getNextStartedService(); i != null; i = shadowOf(app()).getNextStartedService()) {
			started.add(i);
		}
		return started;
	}

	public static List<String> actions(List<Intent> intents) {
		List<String> actions = new ArrayList<String>();
		for (Intent i : intents) {
			// Explicit intents without an action are named by the short class name of their
			// component.
			actions.add(i.getAction() != null ? i.getAction() : i.getComponent().getShortClassName());
		}
		return actions;
	}

	/** The alarms the app has set. */
	public static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/**
	 * Returns the first alarm whose saved intent has exactly this action, or null if there is
	 * none; callers use it both in assertions and as a waitFor condition.
	 */
	public static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		for (ShadowAlarmManager.ScheduledAlarm a : alarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			if (action.equals(i.getAction())) {
				return a;
			}
		}
		return null;
	}

	/** The activity-log events of one module, oldest first, as "action:description". */
	public static List<String> logged(int module) {
		List<String> events = new ArrayList<String>();
		// Ordering by _id gives insertion order; the module number is bound as a string parameter.
		Cursor c = ActivityLogDatabase.getInstance().getReadableDatabase().rawQuery(
				"SELECT action, description FROM events WHERE module = ? ORDER BY _id", new String[] { String.valueOf(module) });
		while (c.moveToNext()) {
			// For example, action 0 with description "X" gives "0:X".
			events.add(c.getInt(0) + ":" + c.getString(1));
		}
		c.close();
		return events;
	}

	public static void idle(long millis) {
		// idleFor moves the looper clock forward by millis and runs every task due within that
		// span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds (work on other threads may post to it). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Tries at most 400 times with a 25 ms sleep, about 10 seconds, and runs the main looper
		// on each try so that callbacks posted from worker threads are handled.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The condition is checked once more after the loop, so a condition that first holds on
		// the last try still passes.
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}
}
