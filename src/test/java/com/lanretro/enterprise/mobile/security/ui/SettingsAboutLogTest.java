/*
 * Exercises the settings, about and activity log screens on an enrolled device with fresh
 * singletons. The settings test walks the pages of settingsViewFlipper. It checks that each
 * checkbox writes its choice to AgentStatus and that the community watch box also sends a
 * collector intent. An xlarge configuration checks the layout that keeps the tabs beside the
 * pages. The log tests write rows straight into the activity-log store, then open the list and
 * page through it with the More footer.
 */
package com.lanretro.enterprise.mobile.security.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.activitylog.ActivityLogDatabase;
import com.lanretro.enterprise.mobile.security.activitylog.EventTable;
import com.lanretro.enterprise.mobile.security.core.AgentStatus;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Settings, About and the Activity log. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutLogTest {

	@Before
	public void setUp() {
		// Reset first: enrolled() calls SettingsManager and must reach the fresh state.
		UiTestSupport.freshProcess();
		UiTestSupport.enrolled();
	}

	/**
	 * On a normal screen, child 0 is the tab list, 1 general, 2 notification and 3 account.
	 */
	private static int page(SettingScreenActivity a) {
		return ((ViewFlipper) a.findViewById(R.id.settingsViewFlipper)).getDisplayedChild();
	}

	@Test
	public void settingsShowTheirPagesAndStoreTheUsersChoices() {
		AgentStatus status = SettingsManager.getInstance().getGlobalSettings();
		// Set before the screen opens, because the account page reads it while it is set up.
		SettingsManager.getInstance().getCommunicationSettings().setServerAddress("gw.example:8443");
		SettingScreenActivity a = Robolectric.buildActivity(SettingScreenActivity.class, new Intent()).setup().get();
		assertEquals(0, page(a));
		assertEquals("Settings", ((TextView) a.findViewById(R.id.tv_custome_title)).getText().toString());

		a.findViewById(R.id.settings_framework_general_layout).performClick();
		assertEquals(1, page(a));
		CheckBox watch = (CheckBox) a.findViewById(R.id.cb_community_watch);
		// The checkbox opens mirroring the stored flag, whatever its default.
		assertEquals(status.getNortonWatchEnabled(), watch.isChecked());
		assertTrue(watch.isEnabled());
		watch.performClick();
		// Both sides negate, so this requires the stored flag to equal the new checkbox state.
		assertEquals(!watch.isChecked(), !status.getNortonWatchEnabled());
		Intent collector = UiTestSupport.nextService();
		assertEquals("com.lanretro.enterprise.mobile.security.collector", collector.getAction());
		// The collector gets args 1 when watch is turned on and 2 when it is turned off.
		assertEquals(watch.isChecked() ? 1 : 2, collector.getShortExtra("args", (short) 0));
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(0, page(a));

		a.findViewById(R.id.settings_framework_notification_layout).performClick();
		assertEquals(2, page(a));
		CheckBox notify = (CheckBox) a.findViewById(R.id.cb_notification);
		// Notifications are on in a fresh store; one click stores them as off.
		assertTrue(notify.isChecked());
		notify.performClick();
		assertFalse(status.getNotificationEnabled());

		a.findViewById(R.id.settings_framework_account_layout).performClick();
		assertEquals(3, page(a));
		// The account page prefixes the stored server address with "Server: " and shows the
		// enrollment state.
		assertEquals("Server: gw.example:8443", ((TextView) a.findViewById(R.id.txt_account_server)).getText().toString());
		assertEquals("Enrolled", ((TextView) a.findViewById(R.id.txt_account_state)).getText().toString());
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void onAnXlargeScreenGeneralIsTheFirstPageAndTheTabsStayBesideThePages() {
		SettingScreenActivity a = Robolectric.buildActivity(SettingScreenActivity.class, new Intent()).setup().get();
		// On xlarge the general tab is highlighted and its checkbox is shown without a click.
		// After picking notification, the tab list stays visible beside the page.
		assertEquals(R.drawable.mainhover, shadowOf(a.findViewById(R.id.settings_framework_general_layout).getBackground()).getCreatedFromResId());
		assertTrue(a.findViewById(R.id.cb_community_watch).isShown());
		a.findViewById(R.id.settings_framework_notification_layout).performClick();
		assertTrue(a.findViewById(R.id.cb_notification).isShown());
		assertTrue(a.findViewById(R.id.settings_framework_general_layout).isShown());
	}

	@Test
	public void theAdminCanLockTheCommunityWatchChoice() {
		// allowCommUserMods false leaves the checkbox disabled, so the user cannot change the
		// stored choice.
		SettingsManager.getInstance().getGlobalSettings().setValue("allowCommUserMods", false);
		SettingScreenActivity a = Robolectric.buildActivity(SettingScreenActivity.class, new Intent()).setup().get();
		assertFalse(a.findViewById(R.id.cb_community_watch).isEnabled());
	}

	@Test
	public void aboutShowsTheAppsVersion() {
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class, new Intent()).setup().get();
		// The about text is "Version " followed by the app's version, and the title bar reads
		// "About".
		assertEquals("Version 7.3.0.50", ((TextView) a.findViewById(R.id.tv_about_version)).getText().toString());
		assertEquals("About", ((TextView) a.findViewById(R.id.tv_custome_title)).getText().toString());
	}

	/**
	 * The list loads while the activity is set up, so rows must be inserted before this is called.
	 */
	private static ListView openLog() {
		ActivityLogActivity a = Robolectric.buildActivity(ActivityLogActivity.class, new Intent()).setup().get();
		return (ListView) a.findViewById(R.id.listview_activity_log);
	}

	private static String description(ListView list, int position) {
		// Entries are ActivityLogEntry objects; the cast fails on the footer position.
		return ((ActivityLogEntry) list.getAdapter().getItem(position)).description;
	}

	/** Rows of the troubleshoot store, where the screen's load errors go when debug logging is on. */
	private static int troubleshootRows() {
		ActivityLogDatabase db = ActivityLogDatabase.getInstance();
		// Counts every row the query returns, then closes the cursor.
		android.database.Cursor c = db.getStore(true).queryEventsBefore(db, null, 0);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void theLogListsNewestFirstThirtyAtATimeAndMoreLoadsTheRest() {
		// Inserted oldest first, so event 65 is the newest and heads the list.
		for (int i = 1; i <= 65; i++) {
			ActivityLogDatabase.getInstance().getStore(false).insert(EventTable.createValues(1, 6, 0, "", "event " + i));
		}
		ListView list = openLog();
		// 30 entries and the "More" footer; each row as wide as the list
		assertEquals(31, list.getAdapter().getCount());
		assertEquals(list.getWidth(), ((ViewGroup) list.getChildAt(0)).getChildAt(0).getWidth());
		assertEquals("event 65", description(list, 0));
		// The first page holds events 65 down to 36, thirty rows.
		assertEquals("event 36", description(list, 29));

		list.findViewById(R.id.txt_more).performClick();
		// Sixty entries plus the footer. Row 59 is event 65 − 59 = 6.
		assertEquals(61, list.getAdapter().getCount());
		assertEquals("event 6", description(list, 59));

		list.findViewById(R.id.txt_more).performClick();
		// the last five, and no footer any more
		assertEquals(65, list.getAdapter().getCount());
		// Row 64 is event 65 − 64 = 1.
		assertEquals("event 1", description(list, 64));
	}

	@Test
	public void anEmptyLogShowsEmptyWithoutAnError() {
		// With debug logging on, a load error would land in the troubleshoot store. Zero rows
		// there shows an empty log is not treated as an error.
		SettingsManager.getInstance().getGlobalSettings().setValue("enableDebugLogging", true);
		ListView list = openLog();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, troubleshootRows());
	}
}
