package com.lanretro.enterprise.mobile.security.network;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.common.Callback;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.core.AgentStatus;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.unenroll.Unenroller;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.util.StringResources;
import com.lanretro.enterprise.mobile.security.util.XmlWriter;

import java.io.IOException;
import java.util.HashMap;

/**
 * Background NSE Cloud synchronization
 * 
 */
public final class NseSyncTask implements Callback {

	/**
	 * The application's context
	 */
	Context context;

	/**
	 * Whether to work normally or in a silent mode
	 */
	boolean silent = true;

	/**
	 * Whether the task is currently running
	 */
	private static boolean running;

	/**
	 * Constructs a new task&#46;
	 * 
	 * @param ctx
	 *            the application's context
	 * @param silentMode
	 *            whether to run in a silent mode
	 */
	public NseSyncTask(final Context ctx, final boolean silentMode) {
		context = ctx;
		silent = silentMode;
	}

	/**
	 * Whether the task is currently running
	 * 
	 * @param isRunning
	 *            running flag&#46;
	 */
	public static synchronized void setRunning(final boolean isRunning) {
		NseSyncTask.running = isRunning;
	}

	/**
	 * Whether the task is currently running
	 * 
	 * @return the running flag
	 */
	public static synchronized boolean isRunning() {
		return running;
	}

	@Override
	public void execute() {
		// Check enrollment status
		AgentStatus as = SettingsManager.getInstance().getGlobalSettings();
		// When not enrolled, the task returns before any delay or upload.
		if (as.getEnrollment() == false) {
			return;
		}
		if (!silent) {
			CommonUtils.sleepRandomDelay();
		}
		// Enrollment is checked again because it may have changed during the random delay.
		if (!isRunning() && SettingsManager.getInstance().getGlobalSettings().getEnrollment()) {
			setRunning(Boolean.TRUE);

			String urlString = NseUrl.getNseUrl();

			try {
				// Payload shape: <devicedata xmlns=...><data>CDATA inventory
				// XML</data><type>Inventory</type></devicedata>.
				XmlWriter writer = new XmlWriter(true);
				HashMap<String, String> attributes = new HashMap<String, String>();
				attributes.put("xmlns", "http://lanretro.com/MobileSecurity");
				writer.startTagWithAttributes("devicedata", attributes);

				writer.startTag("data");
				String dataXml = ReportBuilder.buildInventoryXml(context);
				writer.cdata(dataXml);
				writer.endTag("data");

				writer.startTag("type");
				writer.text("Inventory");
				writer.endTag("type");

				writer.endTag("devicedata");
				String reportData = writer.finish();
				boolean uploadSucc = false;

				AgentStatus agentStatus = SettingsManager.getInstance().getGlobalSettings();
				// When the stored site server host differs from the current account id, the report
				// goes to the new host first. The current NSE URL is used only if that upload is
				// not accepted.
				String targetGateway = CommonUtils.getAccountId();
				String newGateway = agentStatus.getSiteServerHost();
				// Check if need change to another gateway
				if (!targetGateway.equalsIgnoreCase(newGateway)) {
					String gatewayUrl = new StringBuffer().append("https://")
							.append(CommonUtils.appendPort(newGateway, true)).append("/")
							.append("MobileSecurityGateway/NSEService.svc/ProcessNSE/")
							.append(CommonUtils.getAccountKey()).toString();
					String resString = GatewayApi.sendRequest(gatewayUrl, reportData, silent);
					uploadSucc = CommandValidator.isAccepted(resString);
					if (uploadSucc) {
						// The new gateway is recorded only after it accepts the report.
						CommonUtils.saveAccountId(newGateway);
					
						// Log gateway change
						PolicyLog.logAlert(context, 6, StringResources.getFormattedString(context,
								R.string.change_to_another_gate_way_succ, targetGateway, newGateway));
					} else {
						// Log gateway change error
						PolicyLog.logAlert(context, 6, StringResources.getFormattedString(context,
								R.string.change_to_another_gate_way_fail, targetGateway, newGateway));
					}
				}

				if (!uploadSucc) {
					String response = GatewayApi.sendRequest(urlString, reportData, silent);
					if (CommandValidator.isAccepted(response)) {
						uploadSucc = true;
					} else if (CommandValidator.requiresUnenroll(response)) {
						// Unenrolling is triggered only by the fallback response, never by the new
						// gateway's.
						Unenroller.unenroll();
					}
				} 

				if (uploadSucc) {
					// Last communication time advances only on an accepted upload.
					agentStatus.setLastCommTime(System.currentTimeMillis());
				}
			} catch (IllegalArgumentException e) {
				// no handling required
			} catch (IllegalStateException e) {
				// no handling required
			} catch (IOException e) {
				// no handling required
			} finally {
				setRunning(Boolean.FALSE);
			}
		}
	}
}
