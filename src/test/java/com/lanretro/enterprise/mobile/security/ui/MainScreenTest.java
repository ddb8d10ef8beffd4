/*
 * Drives the main screen activity under Robolectric and checks what a user sees and starts from
 * it. That covers the navigation page and the four pages its tabs open in a ViewFlipper, Back, the
 * service intents each page's controls send, the threat list fed by ScanManager, refresh by
 * broadcast, the options menu and the two unenrolled paths. Each test first resets the app's
 * singletons, and most then make the device enrolled before opening the screen, because the
 * activity reads enrollment and admin state while it is set up. Started activities and services
 * are read one per call from the application's shadow queues, in start order.
 */
package com.lanretro.enterprise.mobile.security.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.core.AgentStatus;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.scan.ScanFacade;
import com.lanretro.enterprise.mobile.security.scan.ScanItem;
import com.lanretro.enterprise.mobile.security.scan.ScanManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The main screen: pages, tabs, Back, each page's controls, refresh, menu, unenrolled alert. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Runs before each test, so every getInstance call in a test builds its singleton against that
	 * test's new Application.
	 */
	@Before
	public void setUp() {
		UiTestSupport.freshProcess();
	}

	/**
	 * setup() runs the activity through create, start and resume, so every view is inflated and
	 * filled when the test reads it.
	 */
	private static MainScreenActivity open() {
		return Robolectric.buildActivity(MainScreenActivity.class, new Intent()).setup().get();
	}

	/**
	 * Child 0 is the navigation page. The tabs open children 1 to 4 in the order antimalware, live
	 * update, web protection, antitheft.
	 */
	private static int page(MainScreenActivity a) {
		return ((ViewFlipper) a.findViewById(R.id.myViewFlipper)).getDisplayedChild();
	}

	private static String text(MainScreenActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void tabsOpenThePagesAndBackReturnsToNavigation() {
		UiTestSupport.enrolled();
		MainScreenActivity a = open();
		assertEquals(0, page(a));
		assertEquals("Threats found: 0", text(a, R.id.txt_navigation_status));
		// The tab at index i opens page i + 1; for example, live update at i = 1 shows child 2.
		int[] tabs = { R.id.antimalwareLayout, R.id.liveupdateLayout, R.id.webprotectionLayout, R.id.antitheftLayout };
		for (int i = 0; i < tabs.length; i++) {
			a.findViewById(tabs[i]).performClick();
			assertEquals(i + 1, page(a));
			// The open tab is marked by the mainhover background. After Back it returns to
			// bg_frame_layout.
			assertEquals(R.drawable.mainhover, shadowOf(a.findViewById(tabs[i]).getBackground()).getCreatedFromResId());
			// True means the activity handled Back by flipping to navigation; the check after the
			// loop proves it did not finish.
			assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertEquals(0, page(a));
			assertEquals(R.drawable.bg_frame_layout, shadowOf(a.findViewById(tabs[i]).getBackground()).getCreatedFromResId());
		}
		assertFalse(a.isFinishing());
	}

	@Test
	public void pageControlsAskTheAgent() {
		UiTestSupport.enrolled();
		MainScreenActivity a = open();
		// Drains the services started during setup, so each nextService below returns only what
		// the following click started.
		while (UiTestSupport.nextService() != null) {
		}

		a.findViewById(R.id.antimalwareLayout).performClick();
		a.findViewById(R.id.btn_scan_now).performClick();
		Intent scan = UiTestSupport.nextService();
		assertEquals("com.lanretro.enterprise.mobile.security.malwarescan.scan", scan.getAction());
		assertEquals(3, scan.getIntExtra("MST_ID", 0));

		a.findViewById(R.id.liveupdateLayout).performClick();
		a.findViewById(R.id.btn_update_now).performClick();
		assertEquals("com.lanretro.enterprise.mobile.security.liveupdate.doupdate", UiTestSupport.nextService().getAction());
		// the admin keeps the schedule (no user modifications by default)
		RadioGroup schedule = (RadioGroup) a.findViewById(R.id.rg_update_schedule);
		assertFalse(schedule.getChildAt(0).isEnabled());

		a.findViewById(R.id.webprotectionLayout).performClick();
		ToggleButton web = (ToggleButton) a.findViewById(R.id.tb_web_protection);
		// Web protection starts off in a fresh store. One click both sends the webprotection
		// intent and stores URL reputation as enabled.
		assertFalse(web.isChecked());
		web.performClick();
		Intent wp = UiTestSupport.nextService();
		assertEquals("com.lanretro.enterprise.mobile.security.webprotection", wp.getAction());
		assertTrue(SettingsManager.getInstance().getWebProtectionSettings().getUrlReputationEnabled());

		a.findViewById(R.id.antitheftLayout).performClick();
		// enrolled() made the app a device admin, so the antitheft page shows the active-admin
		// string.
		assertEquals(a.getString(R.string.antitheft_admin_active), text(a, R.id.txt_admin_state));
	}

	@Test
	public void theThreatListShowsFoundFilesAndATapOrRemoveAllRemovesThem() throws Exception {
		UiTestSupport.enrolled();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File bad = new File(UiTestSupport.app().getFilesDir(), "bad.bin");
		File worse = new File(UiTestSupport.app().getFilesDir(), "worse.bin");
		// Each file is created empty so it exists on disk for removal to delete. It is recorded as
		// a type 2 ScanItem with its absolute path.
		for (File f : new File[] { bad, worse }) {
			new FileOutputStream(f).close();
			ScanItem item = new ScanItem();
			item.type = 2;
			item.setPath(f.getAbsolutePath());
			ScanManager.getInstance().addItem(UiTestSupport.app(), item, true);
		}

		MainScreenActivity a = open();
		// The navigation status counts both recorded items before any page is opened.
		assertEquals("Threats found: 2", text(a, R.id.txt_navigation_status));
		a.findViewById(R.id.antimalwareLayout).performClick();
		ListView list = (ListView) a.findViewById(R.id.list_threats);
		// Rows follow the order the items were added, so bad is row 0.
		assertEquals(bad.getAbsolutePath(), list.getAdapter().getItem(0));

		// A tap deletes the file and drops its item, so the visible count falls to 1 and worse
		// moves up to row 0.
		shadowOf(list).performItemClick(0);
		assertFalse(bad.exists());
		assertEquals(1, ScanFacade.countVisible(UiTestSupport.app()));
		assertEquals(worse.getAbsolutePath(), list.getAdapter().getItem(0));
		// Remove all deletes the remaining file and empties the adapter.
		a.findViewById(R.id.txt_remove_all).performClick();
		assertFalse(worse.exists());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void aRefreshBroadcastShowsNewValues() {
		UiTestSupport.enrolled();
		MainScreenActivity a = open();
		a.findViewById(R.id.webprotectionLayout).performClick();
		assertEquals("Pages blocked: 0", text(a, R.id.txt_blocked_count));
		// Changing the stored counter alone leaves the screen as it was. The refresh broadcast and
		// a 10 ms main-looper idle let the receiver run and redraw the count.
		SettingsManager.getInstance().getWebProtectionSettings().setBlockedAccount(7);
		CommonUtils.sendRefreshBroadcast(UiTestSupport.app());
		UiTestSupport.idle(10);
		assertEquals("Pages blocked: 7", text(a, R.id.txt_blocked_count));
	}

	@Test
	public void theMenuOpensTheFourScreens() {
		UiTestSupport.enrolled();
		MainScreenActivity a = open();
		int[] items = { R.id.activityLogMenuItem, R.id.settingMenuItem, R.id.helpMenuItem, R.id.aboutMenuItem };
		Class<?>[] screens = { ActivityLogActivity.class, SettingScreenActivity.class, HelpActivity.class, AboutActivity.class };
		// The menu must be created through onCreateOptionsMenu before clickMenuItem can find the
		// items. Each click should start exactly one activity, which is read back in order.
		assertTrue(a.onCreateOptionsMenu(new org.robolectric.fakes.RoboMenu(a)));
		for (int i = 0; i < items.length; i++) {
			shadowOf(a).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), UiTestSupport.nextActivity().getComponent().getClassName());
		}
	}

	@Test
	public void anUnenrolledDeviceIsAlertedOnceAndConnectLeadsToEnrollment() {
		// No enrolled() here, so the device is unenrolled. connectedClicked false selects the
		// alert rather than the redirect checked in the last test.
		AgentStatus status = SettingsManager.getInstance().getGlobalSettings();
		status.setConnectedClicked(false);
		ActivityController<MainScreenActivity> c = Robolectric.buildActivity(MainScreenActivity.class, new Intent()).setup();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		// The negative button leads to RootNavigationActivity once the looper has idled.
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		UiTestSupport.idle(10);
		assertEquals(RootNavigationActivity.class.getName(), UiTestSupport.nextActivity().getComponent().getClassName());

		// Clearing the latest dialog means the null after pause and resume proves no second alert
		// was shown by the same activity.
		ShadowAlertDialog.reset();
		c.pause().resume();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void afterConnectWasPressedAnUnenrolledDeviceIsSentToEnrollment() {
		// Still unenrolled but with connectedClicked true: the screen finishes during setup and
		// starts EnrollmentActivity instead of alerting.
		SettingsManager.getInstance().getGlobalSettings().setConnectedClicked(true);
		MainScreenActivity a = open();
		assertTrue(a.isFinishing());
		assertEquals(EnrollmentActivity.class.getName(), UiTestSupport.nextActivity().getComponent().getClassName());
	}
}
