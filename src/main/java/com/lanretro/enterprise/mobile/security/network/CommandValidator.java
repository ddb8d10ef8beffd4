/*
 * Sends the agent's HTTP requests through one shared, lazily built Apache HttpClient and turns
 * each answer into either the body text or one of a few fixed tokens. prepare builds the client
 * with 30-second timeouts and a chosen HTTPS socket factory. onConnectivityChanged discards the
 * client, and getClient rebuilds it on the next request. Every request first checks that the
 * network is usable under the roaming rule, and the static predicates classify a returned string.
 */
package com.lanretro.enterprise.mobile.security.network;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * The HTTP layer under GatewayApi: one shared client, the roaming rule, and
 * the answers turned into the tokens the callers compare
 * 
 */
@SuppressWarnings("deprecation")
public final class CommandValidator {
	// CHECKSTYLE:OFF MagicNumber

	private static final String HTTP_OK = "HTTP_OK";
	/**
	 * None of these tokens starts with "<", which is what lets isXmlResponse tell an XML body from
	 * a token.
	 */
	private static final String HTTP_ERROR = "HTTP_ERROR";
	private static final String HTTP_CONNECTION_ERROR = "HTTP_CONNECTION_ERROR";
	private static final String HTTP_NOT_MODIFIED = "HTTP_NOT_MODIFIED";
	private static final String HTTP_NOT_FOUND = "HTTP_NOT_FOUND";

	private static CommandValidator instance;

	/**
	 * Guarded by the instance lock through prepare, onConnectivityChanged and getClient. It is
	 * null until the first prepare and again after a connectivity change.
	 */
	private HttpClient client;

	private CommandValidator() {
	}

	/**
	 * @return the shared instance
	 */
	public static synchronized CommandValidator getInstance() {
		if (instance == null) {
			instance = new CommandValidator();
		}
		return instance;
	}

	/**
	 * Builds a new client from the current settings (self-signed certificates
	 * allowed or not)
	 */
	public synchronized void prepare() {
		if (client != null) {
			// Closes the old client's pooled connections before the client is replaced, so they
			// are not left open.
			client.getConnectionManager().shutdown();
		}
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 30000);

		SocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
		// Read each time a client is built, so a changed setting takes effect only after the next
		// prepare or connectivity change.
		if (SettingsManager.getInstance().getGlobalSettings().getAllowSelfSignedCertificates()) {
			try {
				// A null key store selects the platform's trust store, where a self-signed
				// gateway certificate is installed.
				sslFactory = new TrustAllSocketFactory(null);
			} catch (Exception e) {
				// If that factory cannot be built, the default SSL factory chosen above stays in
				// use.
				PolicyLog.logDebugError(e.getMessage(), e);
			}
		}
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", sslFactory, 443));
		client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}

	/**
	 * Drops the pooled connections; the next request opens new ones
	 */
	public synchronized void onConnectivityChanged() {
		if (client != null) {
			client.getConnectionManager().shutdown();
			client = null;
		}
	}

	private synchronized HttpClient getClient() {
		// Rebuilds after onConnectivityChanged or before the first prepare; holding the lock keeps
		// two threads from building two clients.
		if (client == null) {
			prepare();
		}
		return client;
	}

	/**
	 * Opens a stream on a download
	 * 
	 * @param urlString
	 *            URL to download
	 * @param suppressRoaming
	 *            whether a roaming mobile connection must not be used
	 * @return the content, or null when the download is not available
	 */
	public InputStream openStream(final String urlString, final boolean suppressRoaming) {
		// Returns null without sending anything when CommonUtils reports the network unusable
		// under suppressRoaming.
		if (!CommonUtils.isNetworkUsable(CommonUtils.getAppContext(), suppressRoaming)) {
			return null;
		}
		try {
			HttpResponse response = getClient().execute(new HttpGet(urlString));
			HttpEntity entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && entity != null) {
				// The open stream holds its pooled connection until the caller reads it to the end
				// or closes it.
				return entity.getContent();
			}
			// Reading out the body of a non-200 answer returns the connection to the pool.
			EntityUtils.consume(entity);
		} catch (IOException e) {
			PolicyLog.logDebugError(e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			PolicyLog.logDebugError(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * GETs a text answer
	 * 
	 * @return the answer's text, or a token
	 */
	public String fetchText(final String urlString, final boolean suppressRoaming) {
		try {
			// A malformed URL makes HttpGet throw IllegalArgumentException, which becomes
			// HTTP_ERROR; an IOException inside execute becomes HTTP_CONNECTION_ERROR instead.
			return execute(new HttpGet(urlString), suppressRoaming, true);
		} catch (IllegalArgumentException e) {
			PolicyLog.logDebugError(e.getMessage(), e);
			return HTTP_ERROR;
		}
	}

	/**
	 * POSTs XML and returns the answer's text
	 * 
	 * @return the answer's text, or a token
	 */
	public String postRequest(final String urlString, final String xml, final boolean suppressRoaming) {
		return post(urlString, xml, suppressRoaming, true);
	}

	/**
	 * POSTs a report
	 * 
	 * @return HTTP_OK when the server took it, or another token
	 */
	public String sendPayload(final String urlString, final String xml, final boolean suppressRoaming) {
		// With wantText false, every 200 answer becomes HTTP_OK, so the body is read but never
		// returned.
		return post(urlString, xml, suppressRoaming, false);
	}

	private String post(final String urlString, final String xml, final boolean suppressRoaming,
			final boolean wantText) {
		try {
			HttpPost post = new HttpPost(urlString);
			StringEntity entity = new StringEntity(xml, "UTF-8");
			entity.setContentType("text/xml; charset=utf-8");
			post.setEntity(entity);
			return execute(post, suppressRoaming, wantText);
		} catch (IllegalArgumentException e) {
			PolicyLog.logDebugError(e.getMessage(), e);
			return HTTP_ERROR;
		}
	}

	private String execute(final HttpUriRequest request, final boolean suppressRoaming, final boolean wantText) {
		Context context = CommonUtils.getAppContext();
		// An unusable network gives the same token as a failed request.
		if (!CommonUtils.isNetworkUsable(context, suppressRoaming)) {
			return HTTP_CONNECTION_ERROR;
		}
		try {
			HttpResponse response = getClient().execute(request);
			int code = response.getStatusLine().getStatusCode();
			// The whole body is read before the status is checked, which also frees the connection
			// whatever the status.
			String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			if (code == HttpStatus.SC_OK) {
				// Example: a 200 with body "<policy/>" and wantText true gives the body. A 200
				// with an empty body, or any 200 with wantText false, gives HTTP_OK.
				return (wantText && text.length() > 0) ? text : HTTP_OK;
			} else if (code == HttpStatus.SC_NOT_MODIFIED) {
				return HTTP_NOT_MODIFIED;
			} else if (code == HttpStatus.SC_NOT_FOUND) {
				return HTTP_NOT_FOUND;
			}
			// Any other status, for example 500, is logged with the URI and reported as
			// HTTP_ERROR.
			PolicyLog.logDebug(request.getURI() + " answered " + response.getStatusLine());
			return HTTP_ERROR;
		} catch (IOException e) {
			PolicyLog.logDebugError(e.getMessage(), e);
			return HTTP_CONNECTION_ERROR;
		}
	}

	/**
	 * @return whether the answer is an XML document
	 */
	public static boolean isXmlResponse(final String response) {
		// Leading white space is ignored, so "  <cmds/>" counts as XML; null gives false.
		return response != null && response.trim().startsWith("<");
	}

	/**
	 * @return whether a report was taken by the server
	 */
	public static boolean isAccepted(final String response) {
		return HTTP_OK.equals(response);
	}

	/**
	 * @return whether the server does not know this device
	 */
	public static boolean requiresUnenroll(final String response) {
		// requiresUnenroll, isNoCommand and needsReset all test the same 404 token and differ only
		// in the name each caller uses.
		return HTTP_NOT_FOUND.equals(response);
	}

	/**
	 * @return whether the answer is a command list
	 */
	public static boolean isPendingCommand(final String response) {
		return isXmlResponse(response);
	}

	/**
	 * @return whether the server has no commands for this device because it
	 *         does not know it
	 */
	public static boolean isNoCommand(final String response) {
		return HTTP_NOT_FOUND.equals(response);
	}

	/**
	 * @return whether a policy request succeeded (a policy, or not modified)
	 */
	public static boolean isSuccess(final String response) {
		// Example: a policy body or HTTP_NOT_MODIFIED is a success, while HTTP_NOT_FOUND,
		// HTTP_ERROR and HTTP_CONNECTION_ERROR are not.
		return isXmlResponse(response) || HTTP_NOT_MODIFIED.equals(response);
	}

	/**
	 * @return whether the server does not know this device
	 */
	public static boolean needsReset(final String response) {
		return HTTP_NOT_FOUND.equals(response);
	}

	/**
	 * @return whether a successful policy answer holds a policy
	 */
	public static boolean hasPolicy(final String response) {
		return isXmlResponse(response);
	}
}
