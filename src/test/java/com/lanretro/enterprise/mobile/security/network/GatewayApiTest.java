/*
 * Tests for GatewayApi's HTTP layer against a StubServer over HTTPS. The tests cover XML escaping
 * of enrollment credentials, the roaming restriction that keeps requests and downloads off the
 * network, the flag that sends a report anyway, and openStream returning either the served bytes
 * or null. enrolledAs writes the account id, the key and enrollment, and registers the key on the
 * server.
 */
package com.lanretro.enterprise.mobile.security.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
		// The password holds "<" and "&", which the enrollment body must escape.
		server.addAccount("alice", "s<cr&t");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** An enrolled device whose gateway is the stand-in, under the given account key. */
	private void enrolledAs(String key) {
		// The gateway host becomes the account id, and the key is registered on the server, so
		// requests under it are accepted.
		SettingsManager.getInstance().getGlobalSettings().setEnrollment(true);
		CommonUtils.saveAccountId(server.gatewayHost());
		CommonUtils.saveAccountKey(key);
		server.addDevice(key);
	}

	@Test
	public void enrollmentSendsTheCredentialsEscaped() throws Exception {
		// The result is a status string, with "HTTP_OK" on success.
		assertEquals("HTTP_OK", GatewayApi.enroll(server.gatewayHost(), "alice", "s<cr&t"));
		String body = server.requests("EnrollDevice").get(0).bodyText();
		assertTrue(body, body.contains("<password>s&lt;cr&amp;t</password>"));
	}

	@Test
	public void roamingRestrictionKeepsRequestsOffTheNetwork() {
		enrolledAs("key-3");
		SettingsManager.getInstance().getGlobalSettings().setDisableRoamingCommunications(true);
		// The active network is connected mobile data and the telephony shadow reports roaming,
		// which together trigger the restriction.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setIsNetworkRoaming(true);
		// With the last argument false the roaming setting is obeyed, and the call returns the
		// connection-error string without sending anything.
		String answer = GatewayApi.sendRequest(NseUrl.getNseUrl(), "<devicedata/>", false);
		assertEquals("HTTP_CONNECTION_ERROR", answer);
		assertNull(GatewayApi.openStream(server.gatewayBase() + "/files/a.apk", true));
		// Not one request of any path reached the server while roaming.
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
		// A path the server lacks gives null, not an empty stream.
		assertNull(GatewayApi.openStream(server.gatewayBase() + "/files/missing.apk", false));
	}
}
