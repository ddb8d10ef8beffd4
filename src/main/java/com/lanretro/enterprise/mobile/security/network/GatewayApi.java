package com.lanretro.enterprise.mobile.security.network;

import android.text.TextUtils;

import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.util.PreferenceUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Provides APIs to enroll the agent with the server and to download policy
 * from the server
 * 
 */
public final class GatewayApi {
	// CHECKSTYLE:OFF MagicNumber

	/**
	 * Fetches a stream for the provided URL
	 * 
	 * @param urlString
	 *            server URL to fetch stream for
	 * @param isReportData
	 *            Whether this is report data
	 * @return stream
	 */
	public static InputStream openStream(final String urlString, final boolean isReportData) {
		return CommandValidator.getInstance().openStream(urlString, isReportData);
	}

	/**
	 * Constructs a request to retrieve pending commands
	 * 
	 * @return server response
	 */
	public static String getPendingCommands() {
		String urlString = "https://" + CommonUtils.appendPort(CommonUtils.getAccountId(), true) + "/"
				+ "MobileSecurityGateway/ActionService.svc/PendingCommands/" + CommonUtils.getAccountKey();

		return CommandValidator.getInstance().fetchText(urlString, false);
	}

	/**
	 * Enrolls this device to NSE
	 * 
	 * @param gatewayHost
	 *            host of gateway to enroll against
	 * @param username
	 *            user to enroll with
	 * @param password
	 *            password for user
	 * @return HTTP_OK, HTTP_ERROR or HTTP_CONNECTION_ERROR
	 */
	public static String enroll(final String gatewayHost, final String username, final String password) {
		CommandValidator.getInstance().prepare();

		String deviceId = CommonUtils.getDeviceHash();

		// Default result. It stays HTTP_ERROR for any exception, for a non-XML response, and for
		// an XML response without a non-blank enrollmentID.
		String responseString = "HTTP_ERROR";
		try {
			// A null or blank host leaves the URL empty.
			String urlString = "";
			if (gatewayHost != null && gatewayHost.trim().length() > 0) {
				urlString = "https://" + CommonUtils.appendPort(gatewayHost, true) + "/"
						+ "MobileSecurityGateway/EnrollmentService.svc/EnrollDevice";
			}

			StringBuffer xmlBuilder = new StringBuffer();
			xmlBuilder.append("<enrollrequest xmlns='http://lanretro.com/MobileSecurity'>");
			xmlBuilder.append("<deviceid>").append(deviceId).append("</deviceid>");
			xmlBuilder.append("<devicetype>").append("Android").append("</devicetype>");
			// Username and password are HTML-encoded so that characters such as < or & cannot
			// break the request XML.
			xmlBuilder.append("<username>").append(escapeXml(username)).append("</username>");
			xmlBuilder.append("<password>").append(escapeXml(password)).append("</password>");
			xmlBuilder.append("</enrollrequest>");

			String response = CommandValidator.getInstance().postRequest(urlString, xmlBuilder.toString(), false);
			// Connection failures are passed through unchanged so callers can tell them apart from
			// server errors.
			if ("HTTP_CONNECTION_ERROR".equals(response)) {
				responseString = response;
			} else if (CommandValidator.isXmlResponse(response)) {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);

				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(new ByteArrayInputStream(response.getBytes("UTF-8")), "UTF-8");

				String uninstallCode = parseEnrollmentId(xpp);
				// Local state changes only on a non-blank code. Preferences are cleared before the
				// device id is saved; in the other order, the saved id would be wiped.
				if (uninstallCode != null && uninstallCode.trim().length() > 0) {
					PreferenceUtils.clearPreferences(CommonUtils.getAppContext());
					CommonUtils.saveDeviceId(deviceId);
					CommonUtils.saveAccountKey(uninstallCode);
					responseString = "HTTP_OK";
				}
			}
		} catch (Exception ex) {
			// Any exception, including parser setup, is only logged. The method then returns the
			// result set so far, normally HTTP_ERROR.
			PolicyLog.logDebug(ex.getMessage());
		}

		return responseString;
	}

	/**
	 * Escapes XML special characters so the value can be embedded in the
	 * request
	 * 
	 * @param value
	 *            value to escape, may be null
	 * @return escaped value or null
	 */
	private static String escapeXml(final String value) {
		// A null value stays null.
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	/**
	 * Sends a report/compliance request
	 * 
	 * @param urlString
	 *            server URL to POST to
	 * @param reportData
	 *            XML report data to send
	 * @param ignoreRoamingSettings
	 *            whether to ignore roaming settings
	 * @return server response
	 */
	public static String sendRequest(final String urlString, final String reportData, final boolean ignoreRoamingSettings) {
		// When ignoreRoamingSettings is true it overrides the global disable-roaming setting;
		// otherwise the global setting decides.
		boolean suppressRoaming = SettingsManager.getInstance().getGlobalSettings().getDisableRoamingCommunications();
		if (ignoreRoamingSettings) {
			suppressRoaming = false;
		}
		return CommandValidator.getInstance().sendPayload(urlString, reportData, suppressRoaming);
	}

	/**
	 * Parses the XML to extract the enrollment code
	 * 
	 * @param parser
	 *            XML parser to use
	 * @return enrollment code or empty string
	 */
	private static String parseEnrollmentId(final XmlPullParser parser) {
		String enrollmentCode = "";
		try {
			// Scans forward from the current event. The tag name is matched case-insensitively and
			// only the first enrollmentID is used. A parse or IO error returns what was read so
			// far, which is the empty string unless the code was already found.
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && "enrollmentID".equalsIgnoreCase(parser.getName())) {
					enrollmentCode = parser.nextText();
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			PolicyLog.logDebug(e.getMessage());
		} catch (IOException e) {
			PolicyLog.logDebug(e.getMessage());
		}
		return enrollmentCode;
	}

	/**
	 * Download policy from server
	 * 
	 * @param isSilentMode
	 *            whether to ignore the roaming communication setting
	 * @return XML data representing policy
	 */
	public static String getPolicy(final boolean isSilentMode) {
		StringBuffer urlString = new StringBuffer();
		urlString.append("https://").append(CommonUtils.appendPort(CommonUtils.getAccountId(), true)).append("/")
				.append("MobileSecurityGateway/PolicyService.svc/Policies/").append(CommonUtils.getAccountKey())
				.append("/");
		String serialNumber = CommonUtils.getSerialNumber();
		// Keeps the last path segment non-empty when no serial number is stored.
		if (TextUtils.isEmpty(serialNumber)) {
			serialNumber = "00000000000000000000000000";
		}
		urlString.append(serialNumber);

		boolean suppressRoaming = SettingsManager.getInstance().getGlobalSettings().getDisableRoamingCommunications();
		// Silent mode ignores the roaming restriction, the same rule as ignoreRoamingSettings in
		// sendRequest.
		if (isSilentMode) {
			suppressRoaming = false;
		}
		return CommandValidator.getInstance().fetchText(urlString.toString(), suppressRoaming);
	}
}
