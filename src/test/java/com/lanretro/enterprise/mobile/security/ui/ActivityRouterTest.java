/*
 * Tests what the agent sends to the screen side: result codes that ScreenController routes to
 * activities, locking with the admin's text, ScanFacade removing a found file and asking for an
 * app's uninstall, the upgrade screen's two buttons, and StatusDispatcher's status notification.
 * Each test starts from fresh singletons on an enrolled device, and started activities are read
 * back through UiTestSupport.nextActivity.
 */
package com.lanretro.enterprise.mobile.security.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.ScreenController;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.notification.StatusDispatcher;
import com.lanretro.enterprise.mobile.security.scan.ScanFacade;
import com.lanretro.enterprise.mobile.security.scan.ScanItem;
import com.lanretro.enterprise.mobile.security.scan.ScanManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * What the agent reports to the screen side (ScreenController → ActivityRouter, StatusDispatcher →
 * UiStateListener), as the Application class wires them.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityRouterTest {

	@Before
	public void setUp() {
		UiTestSupport.freshProcess();
		UiTestSupport.enrolled();
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is the flag Android requires to start an activity from outside an
	 * activity.
	 */
	private static Intent newTask() {
		return new Intent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	private static String nextScreen() {
		return UiTestSupport.nextActivity().getComponent().getClassName();
	}

	@Test
	public void resultsOpenTheirScreens() {
		// Codes 3, 5 and 65537 open the enrollment, upgrade and main screens; code 99 opens
		// nothing and leaves the device-admin disable warning as the controller's text.
		ScreenController.getInstance().onActivityResult(3, newTask());
		assertEquals(EnrollmentActivity.class.getName(), nextScreen());
		ScreenController.getInstance().onActivityResult(5, newTask());
		assertEquals(UpgradeActivity.class.getName(), nextScreen());
		ScreenController.getInstance().onActivityResult(65537, newTask());
		assertEquals(MainScreenActivity.class.getName(), nextScreen());
		ScreenController.getInstance().onActivityResult(99, newTask());
		assertNull(UiTestSupport.nextActivity());
		assertEquals(UiTestSupport.app().getString(R.string.device_admin_disable_warning),
				ScreenController.getInstance().getText());
	}

	@Test
	public void aLockedDeviceIsLockedWithTheAdminsText() {
		// The screen text is stored before result 4 arrives; the test expects the keyguard to be
		// locked and the latest toast to show that text.
		SettingsManager.getInstance().getSmsAntiTheft().setScreenText("Call 555-0100");
		ScreenController.getInstance().onActivityResult(4, newTask());
		KeyguardManager keyguard = (KeyguardManager) UiTestSupport.app().getSystemService(Context.KEYGUARD_SERVICE);
		assertTrue(keyguard.isKeyguardLocked());
		assertEquals("Call 555-0100", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void removeAllDeletesTheFilesAndAsksToUninstallTheApps() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File bad = new File(UiTestSupport.app().getFilesDir(), "bad.bin");
		new FileOutputStream(bad).close();
		// The type 2 item carries a file path, while the type 1 item below carries package info.
		ScanItem file = new ScanItem();
		file.type = 2;
		file.setPath(bad.getAbsolutePath());
		ScanManager.getInstance().addItem(UiTestSupport.app(), file, true);

		PackageInfo pkg = new PackageInfo();
		pkg.packageName = "com.example.bad";
		pkg.applicationInfo = new android.content.pm.ApplicationInfo();
		pkg.applicationInfo.packageName = pkg.packageName;
		pkg.applicationInfo.sourceDir = "/data/app/bad.apk";
		// The package is installed first so that attachPackageInfo and the uninstall request have
		// an installed app to refer to.
		shadowOf(UiTestSupport.app().getPackageManager()).installPackage(pkg);
		ScanItem app = new ScanItem();
		app.type = 1;
		app.attachPackageInfo(pkg, UiTestSupport.app());
		ScanManager.getInstance().addItem(UiTestSupport.app(), app, true);

		// removeAll deletes the file itself but only starts ACTION_DELETE for the app, so one item
		// stays visible.
		ScanFacade.removeAll(UiTestSupport.app());

		assertFalse(bad.exists());
		Intent uninstall = UiTestSupport.nextActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.bad", uninstall.getDataString());
		assertEquals(1, ScanFacade.countVisible(UiTestSupport.app()));
	}

	@Test
	public void theUpgradeScreenInstallsOrPostpones() {
		// setup() creates, starts and resumes the activity before the button is clicked.
		UpgradeActivity a = Robolectric.buildActivity(UpgradeActivity.class, new Intent()).setup().get();
		a.findViewById(R.id.btn_upgrade_upgrade).performClick();
		Intent install = UiTestSupport.nextActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent views an APK-typed URI whose path ends in MobileSecurity.apk, and the
		// screen finishes.
		assertTrue(install.getData().getPath().endsWith("/MobileSecurity.apk"));
		assertTrue(a.isFinishing());

		UpgradeActivity b = Robolectric.buildActivity(UpgradeActivity.class, new Intent()).setup().get();
		b.findViewById(R.id.btn_upgrade_postpone).performClick();
		assertTrue(b.isFinishing());
		// Postpone finishes the screen without starting any activity.
		assertNull(UiTestSupport.nextActivity());
	}

	@Test
	public void theStatusNotificationFollowsTheStateAndTheSetting() {
		NotificationManager nm = (NotificationManager) UiTestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// A single notification is expected, with the text "Threats found: 0".
		StatusDispatcher.getInstance().notifyError(3, 2, null);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Threats found: 0", shadowOf(n).getContentText().toString());
		// The state-change message replaces the content of that same notification, still at index
		// 0.
		StatusDispatcher.getInstance().notifyStateChangeMessage(6, 1, "Scan finished");
		assertEquals("Scan finished", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());

		// notifyFinish removes the notification.
		StatusDispatcher.getInstance().notifyFinish();
		assertEquals(0, shadowOf(nm).getAllNotifications().size());

		// With notifications disabled in the global settings, a state change posts nothing.
		SettingsManager.getInstance().getGlobalSettings().setNotificationEnabled(false);
		StatusDispatcher.getInstance().notifyStateChange(3, 0);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}
}
