package com.lanretro.enterprise.mobile.security.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;

import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

/** The HTTP layer (CommandValidator) under GatewayApi, against the gateway stand-in over HTTPS. */
@RunWith(RobolectricTestRunner.class)
public class GatewayApiTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		server.addAccount("alice", "s<cr&t");
		CommandValidator.getInstance().onConnectivityChanged();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** An enrolled device whose gateway is the stand-in, under the given account key. */
	private void enrolledAs(String key) {
		SettingsManager.getInstance().getGlobalSettings().setEnrollment(true);
		CommonUtils.recordEvent(server.gatewayHost());
		CommonUtils.removeEntry(key);
		server.addDevice(key);
	}

	@Test
	public void enrollsOverHttpsAndTellsErrorsApart() throws Exception {
		assertEquals("HTTP_OK", GatewayApi.enroll(server.gatewayHost(), "alice", "s<cr&t"));
		String body = server.requests("EnrollDevice").get(0).bodyText();
		assertTrue(body, body.contains("<password>s&lt;cr&amp;t</password>"));

		assertEquals("HTTP_ERROR", GatewayApi.enroll(server.gatewayHost(), "alice", "wrong"));
		String stopped = server.gatewayHost();
		server.stop();
		assertEquals("HTTP_CONNECTION_ERROR", GatewayApi.enroll(stopped, "alice", "s<cr&t"));
		server = StubServer.start();
	}

	@Test
	public void policyAnswersPolicyNotModifiedAndUnknownDevice() {
		enrolledAs("key-1");
		server.setPolicy("SN2", "<Policy policyid=\"SN2\" guid=\"G\"/>");
		String policy = GatewayApi.getPolicy(false);
		assertTrue(CommandValidator.isSuccess(policy) && CommandValidator.hasPolicy(policy));
		assertTrue(policy.contains("policyid=\"SN2\""));

		CommonUtils.saveSerialNumber("SN2");
		String same = GatewayApi.getPolicy(false);
		assertTrue(CommandValidator.isSuccess(same));
		assertFalse(CommandValidator.hasPolicy(same) || CommandValidator.needsReset(same));
		assertTrue(server.requests("Policies/").get(1).path.endsWith("/key-1/SN2"));

		server.forgetDevice("key-1");
		String unknown = GatewayApi.getPolicy(false);
		assertFalse(CommandValidator.isSuccess(unknown));
		assertTrue(CommandValidator.needsReset(unknown));
	}

	@Test
	public void commandsAreServedOnceAndReportsAccepted() {
		enrolledAs("key-2");
		server.queueCommand("key-2", "<command cmdid=\"1\" cmd=\"Scan\"/>");
		String first = GatewayApi.getPendingCommands();
		assertTrue(CommandValidator.isPendingCommand(first) && first.contains("cmd=\"Scan\""));
		String second = GatewayApi.getPendingCommands();
		assertTrue(CommandValidator.isPendingCommand(second));
		assertFalse(second.contains("<command "));

		String answer = GatewayApi.sendRequest(NseUrl.getNseUrl(), "<devicedata/>", false);
		assertTrue(CommandValidator.isAccepted(answer));
		assertEquals("<devicedata/>", server.requests("ProcessNSE/key-2").get(0).bodyText());

		server.forgetDevice("key-2");
		assertTrue(CommandValidator.isNoCommand(GatewayApi.getPendingCommands()));
		String rejected = GatewayApi.sendRequest(NseUrl.getNseUrl(), "<devicedata/>", false);
		assertFalse(CommandValidator.isAccepted(rejected));
		assertTrue(CommandValidator.requiresUnenroll(rejected));
	}

	@Test
	public void roamingRestrictionKeepsRequestsOffTheNetwork() {
		enrolledAs("key-3");
		SettingsManager.getInstance().getGlobalSettings().setDisableRoamingCommunications(true);
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setIsNetworkRoaming(true);
		String answer = GatewayApi.sendRequest(NseUrl.getNseUrl(), "<devicedata/>", false);
		assertEquals("HTTP_CONNECTION_ERROR", answer);
		assertNull(GatewayApi.openStream(server.gatewayBase() + "/files/a.apk", true));
		assertTrue(server.requests("/").isEmpty());
		// ignoring the roaming setting, the same report goes out
		assertTrue(CommandValidator.isAccepted(GatewayApi.sendRequest(NseUrl.getNseUrl(), "<devicedata/>", true)));
	}

	@Test
	public void downloadsAFileOrNothing() throws Exception {
		server.putFile("/files/a.apk", new byte[] {1, 2, 3});
		InputStream in = GatewayApi.openStream(server.gatewayBase() + "/files/a.apk", false);
		assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
		in.close();
		assertNull(GatewayApi.openStream(server.gatewayBase() + "/files/missing.apk", false));
	}
}
