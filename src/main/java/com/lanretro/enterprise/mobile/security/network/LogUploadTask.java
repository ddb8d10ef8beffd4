package com.lanretro.enterprise.mobile.security.network;

import android.content.Context;
import android.text.TextUtils;

import com.lanretro.enterprise.mobile.security.common.Callback;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.core.AgentStatus;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.activitylog.ActivityLogDatabase;
import com.lanretro.enterprise.mobile.security.activitylog.EventStore;
import com.lanretro.enterprise.mobile.security.unenroll.Unenroller;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.util.XmlWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Activity log upload task
 * 
 */
public final class LogUploadTask implements Callback {
	// CHECKSTYLE:OFF MagicNumber

	/**
	 * The application's context
	 */
	Context context = null;

	/**
	 * Whether to work normally or in a silent mode
	 */
	boolean silent = true;

	/**
	 * Whether the task is currently running
	 */
	private static boolean running = false;

	/**
	 * Constructs a new task&#46;
	 * 
	 * @param ctx
	 *            the application's context
	 * @param silentMode
	 *            whether to run in a silent mode
	 */
	public LogUploadTask(final Context ctx, final boolean silentMode) {
		context = ctx;
		silent = silentMode;
	}

	/**
	 * Utility helper to upload activity logs to NSE&#46;
	 * 
	 * @param ctx
	 *            the caller&#39;s context
	 * @param troubleshoot
	 *            whether to upload troubleshoot data
	 * @param isSilentMode
	 *            whether to work normally or in a silent mode
	 */
	private static synchronized void uploadEvents(final Context ctx, final boolean troubleshoot,
			final boolean isSilentMode) {
		// Static and synchronized, so uploads from all instances run one at a time.
		String urlString = NseUrl.getNseUrl();

		EventStore eventStore = ActivityLogDatabase.getInstance().getStore(troubleshoot);
		// Silent mode allows roaming for the network check; normal mode suppresses it.
		boolean suppressRoaming = !isSilentMode;
		try {
			if (CommonUtils.isNetworkUsable(ctx, suppressRoaming)) {
				int count = 0;
				// Sends batches of up to 20 events and continues only after a full batch is
				// accepted. For example, 45 pending events go out as 20, 20 and 5, then the loop
				// stops. A rejected or empty batch also stops it.
				do {
					List<String> ids = new ArrayList<String>();
					XmlWriter writer = new XmlWriter(true);
					HashMap<String, String> attributes = new HashMap<String, String>();
					attributes.put("xmlns", "http://lanretro.com/MobileSecurity");
					writer.startTagWithAttributes("devicedata", attributes);

					writer.startTag("data");
					String dataXml = ReportBuilder.buildEventsXml(eventStore, ids);
					writer.cdata(dataXml);
					writer.endTag("data");

					writer.startTag("type");
					writer.text("Log");
					writer.endTag("type");

					writer.endTag("devicedata");
					String reportData = writer.finish();
					// Reset so that a rejected or skipped batch ends the loop.
					count = 0;

					// Nothing is sent when no events were pending.
					if (!TextUtils.isEmpty(reportData) && ids.size() > 0) {
						String response = GatewayApi.sendRequest(urlString, reportData, isSilentMode);

						if (CommandValidator.isAccepted(response)) {
							AgentStatus agentStatus = SettingsManager.getInstance().getGlobalSettings();
							agentStatus.setLastCommTime(System.currentTimeMillis());
							// Events are marked only after acceptance, so rejected ones are picked
							// up again on the next run.
							eventStore.markUploaded(ids);
							count = ids.size();
						} else if (CommandValidator.requiresUnenroll(response)) {
							Unenroller.unenroll();
						}
					}
				} while (count == 20);
			}
		} catch (Exception e) {
			PolicyLog.logDebugError(e.getMessage(), e);
		}
		// Trim runs even after a failure or when the network was unusable.
		eventStore.trim();
	}

	/**
	 * Whether the task is currently running
	 * 
	 * @param isRunning
	 *            running flag&#46;
	 */
	public static synchronized void setRunning(final boolean isRunning) {
		LogUploadTask.running = isRunning;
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

		if (!silent) {
			CommonUtils.sleepRandomDelay();
		}

		if (!isRunning()) {
			setRunning(Boolean.TRUE);

			uploadEvents(context, false, silent);

			// The troubleshoot store is uploaded only when debug logging is on, and after the
			// regular store.
			if (SettingsManager.getInstance().getGlobalSettings().getEnableDebugLogging()) {
				uploadEvents(context, true, silent);
			}

			setRunning(Boolean.FALSE);
		}
	}
}
