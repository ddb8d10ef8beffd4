/*
 * Tests for NseSyncTask's inventory report to the gateway's ProcessNSE. A missing version leaves
 * an empty element, a zero random factor sends at once, and the account id moves to the configured
 * site server only when that server accepts the device. setUp resets the activity-log singleton
 * and enrolls against one server, with the same server as site server. A second server starts
 * unknown to the device.
 */
package com.lanretro.enterprise.mobile.security.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.lanretro.enterprise.mobile.security.activitylog.ActivityLogDatabase;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The inventory report to the gateway (ProcessNSE): missing values, the switch to the site server. */
@RunWith(RobolectricTestRunner.class)
public class NseUploadTest {
	private StubServer server;
	private StubServer other;
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The singleton is cleared through reflection so each test opens its own activity-log
		// database.
		java.lang.reflect.Field f = ActivityLogDatabase.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		server = StubServer.start();
		other = StubServer.start();
		SettingsManager.getInstance().getGlobalSettings().setEnrollment(true);
		CommonUtils.saveAccountId(server.gatewayHost());
		CommonUtils.saveAccountKey("key-n");
		server.addDevice("key-n");
		// With the site server equal to the enrolled gateway, a report is sent to one host only.
		SettingsManager.getInstance().getGlobalSettings().setValue("siteServerHost", server.gatewayHost());
	}

	@After
	public void tearDown() {
		other.stop();
		server.stop();
	}

	@Test
	public void aMissingValueLeavesItsElementEmpty() throws Exception {
		PackageInfo self = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		// The package is reinstalled with a null versionName, so the report has no agent version
		// to send.
		self.versionName = null;
		shadowOf(app.getPackageManager()).installPackage(self);
		new NseSyncTask(app, true).execute();
		String body = server.requests("ProcessNSE/key-n").get(0).bodyText();
		// Either serialisation of an empty element is accepted.
		assertTrue(body, body.contains("<AgentVersion />") || body.contains("<AgentVersion></AgentVersion>"));
		// The requests are read right after execute, so the report has already gone out when
		// execute returns.
		assertFalse(NseSyncTask.isRunning());
	}

	@Test
	public void aZeroRandomDelaySendsTheReportAtOnce() {
		SettingsManager.getInstance().getGlobalSettings().setValue("randomizationFactor", 0);
		new NseSyncTask(app, false).execute();
		assertEquals(1, server.requests("ProcessNSE/key-n").size());
	}

	@Test
	public void inventoryMovesToTheSiteServerWhenItAccepts() {
		// The other server does not know the device, so the report is tried there first and then
		// sent to the enrolled gateway, with the account id unchanged.
		SettingsManager.getInstance().getGlobalSettings().setValue("siteServerHost", other.gatewayHost());
		new NseSyncTask(app, true).execute();
		// the other gateway does not know the device: the report goes to the enrolled one
		assertTrue(other.requests("ProcessNSE").size() == 1 && server.requests("ProcessNSE").size() == 1);
		assertEquals(server.gatewayHost(), CommonUtils.getAccountId());

		// Once it knows the device, the other server accepts, the account id moves to it and the
		// first server gets no further report.
		other.addDevice("key-n");
		new NseSyncTask(app, true).execute();
		assertEquals(other.gatewayHost(), CommonUtils.getAccountId());
		assertEquals(1, server.requests("ProcessNSE").size());
	}
}
