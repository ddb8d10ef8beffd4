/*
 * Runs one update pass. It gathers UpdateInfo items from UpdateSourceRegistry, has
 * UpdateDownloader fetch each item into a fresh temporary working folder, and hands each item that
 * downloaded with OK to the Subscriber objects found for it. Progress from 0 to 100 is broadcast
 * to the UI and also stored in the LiveUpdateController singleton. Before each step the code
 * checks the controller's pending flag, and once that flag is set the pass stops and abortSession
 * cleans up. execute resets the two install counters, which installUpdate then increments, and a
 * pass with no install failures records the success time.
 */
package com.lanretro.enterprise.mobile.security.liveupdate;

import android.content.Context;
import android.content.Intent;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.common.Callback;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.util.StringResources;

import java.util.List;

public final class LiveUpdateSession implements Callback {
	private Context context;
	private LiveUpdateHelper listener;
	private String statusMessage;
	private String notificationText;
	private String workingFolder;
	/**
	 * Count subscriber installs for the current pass: installedCount for applyUpdate returning
	 * true, failedCount for false or a thrown exception. execute zeroes both at its start.
	 */
	private int installedCount;
	private int failedCount;
	private LiveUpdateController controller;
	/**
	 * Only the constructor sets this to false and only a pass with failedCount zero sets it to
	 * true, so once it is true it stays true for this instance.
	 */
	private boolean successDateSet;

	private boolean promptEnabled;

	/**
	 * Class constructor.
	 * 
	 * @param context
	 *            An instance of Context, as passed by the framework.
	 * @param listener
	 *            An instance of Live Updatelistener
	 */
	public LiveUpdateSession(final Context context, final LiveUpdateHelper listener) {
		this.listener = null;
		this.statusMessage = null;
		this.notificationText = null;

		this.installedCount = 0;
		this.failedCount = 0;
		this.successDateSet = false;
		this.promptEnabled = true;

		this.context = context;
		this.listener = listener;
		this.controller = LiveUpdateController.getInstance();
	}

	/**
	 * A false result from applyUpdate counts as a failure and the loop goes on to the next
	 * subscriber. With several subscribers, one item can raise installedCount by more than one.
	 */
	private boolean installUpdate(UpdateInfo info) {
		String productName = info.getProductName();
		long seqNo = info.getSequence();
		String description = info.getDescription();
		PolicyLog.logNoticeIfEnabled(
				this.context,
				4,
				4012,
				info.getProductName(),
				StringResources.getFormattedString(this.context,
						R.string.liveupdate_log_install_success, new Object[]{description,
								String.valueOf(seqNo)}));
		// If no subscriber is found, the loop does not run, the counters stay unchanged, and only
		// the two notices are logged.
		List<Subscriber> receivers = UpdateSourceRegistry.findSourcesContaining(
				info, this.context);
		for (Subscriber rec : receivers) {
			try {
				PolicyLog.logDebug("Installing update:" + productName);
				if (rec.applyUpdate(this.context, productName, seqNo,
						this.workingFolder)) {
					++this.installedCount;
					PolicyLog.logDebug("Install completed for '" + productName
							+ "',new sequence no:" + String.valueOf(seqNo));
					PolicyLog.logInfoText(
							this.context,
							4,
							4014,
							info.getProductName(),
							StringResources.getFormattedString(this.context,
									R.string.liveupdate_log_install_success,
									new Object[]{description, String.valueOf(seqNo)}));
				} else {
					PolicyLog.logDebug("Install failed for " + productName);
					PolicyLog.logWarnText(
							this.context,
							4,
							4015,
							info.getProductName(),
							StringResources.getFormattedString(this.context,
									R.string.liveupdate_log_install_failed,
									description));
					++this.failedCount;
				}
			} catch (Exception e) {
				++this.failedCount;
				e.printStackTrace();
				PolicyLog.logWarnText(
						this.context,
						4,
						4015,
						info.getProductName(),
						StringResources.getFormattedString(this.context,
								R.string.liveupdate_log_exception, new Object[] {
										description, e.getMessage() }));
				// an exception stops the installation for the remaining receivers
				return false;
			}
		}

		PolicyLog.logNoticeIfEnabled(
				this.context,
				4,
				4013,
				info.getProductName(),
				StringResources.getFormattedString(this.context,
						R.string.liveupdate_log_install_success, new Object[]{description,
								String.valueOf(seqNo)}));
		return false;
	}

	/**
	 * Besides broadcasting, this stores the subtitle as the progress title and the progress in
	 * the controller. Progress -1 marks the end of a session or an abort.
	 */
	private void broadcastProgress(int progress, String subTitle,
			int refreshType) {
		Intent intent = new Intent();
		// The action is the package key with ".ui_refresh" appended, so listeners must register
		// for that exact action.
		intent.setAction(CommonUtils.getPackageKey(this.context, ".ui_refresh"));
		// With a null subtitle, neither the title extra nor the controller's stored title changes,
		// so any earlier title stays in place.
		if (subTitle != null) {
			intent.putExtra("title", subTitle);
			LiveUpdateController.getInstance().setProgressTitle(subTitle);
		}
		intent.putExtra("step", progress);
		LiveUpdateController.getInstance().setProgress(progress);
		intent.putExtra("status", refreshType);
		intent.putExtra("refresh_type", 2);
		this.context.sendBroadcast(intent);
	}

	/**
	 * Deletes the working folder, clears the controller flags only when a listener was supplied,
	 * and sends progress -1 with status 4.
	 */
	private void abortSession() {
		this.controller.deleteRecursive(this.workingFolder);
		if (listener != null) {
			LiveUpdateController.getInstance().setPending(false);
			LiveUpdateController.getInstance().setScheduled(false);
			LiveUpdateController.getInstance().toggleRunning();
		}
		broadcastProgress(-1, null, 4);
	}

	@Override
	public void execute() {
		// Set only in the catch block, and it suppresses the normal completion log in finally.
		boolean hasError = false;
		this.statusMessage = null;
		this.notificationText = null;
		// Each pass makes its working folder, and deletes it when it ends
		this.workingFolder = this.controller.getTempDirectory(this.context);

		PolicyLog.logInfoCode(this.context, 4, 4001, "",
				R.string.log_liveupdate_start);

		this.installedCount = 0;
		this.failedCount = 0;

		UpdateDownloader downloader;
		String downloadURL;

		// The configured server is used by default. The admin address replaces it only when
		// prompting is off and the settings allow it, and an item's own catalog URL overrides both
		// when the download starts.
		downloadURL = SettingsManager.getInstance().getUpdateSettings()
				.getServerName();
		if (!promptEnabled
				&& SettingsManager.getInstance().getUpdateSettings()
						.getAllowLiveupdateAdmin()) {
			downloadURL = SettingsManager.getInstance().getUpdateSettings()
					.getLiveupdateAdminAddress();
		}
		downloader = new UpdateDownloader(this.context, this);

		new UpdateSourceRegistry();
		PolicyLog.logAlert(this.context, 4, StringResources
				.getFormattedString(this.context,
						R.string.log_liveupdate_start_from,
						new Object[] { downloadURL }));

		try {
			int i = -1;
			int successCount = 0;
			List<UpdateInfo> updateInfoList = UpdateSourceRegistry
					.gatherItems(this.context);
			int totalCount = updateInfoList.size();
			// An early return here still runs finally. If the pending flag is set, finally calls
			// abortSession, which deletes the working folder, and the steps after the try are
			// skipped.
			if (!reportProgressIfActive(10, null, 2)) {
				return;
			} else {
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
				}
			}

			// Starts true and becomes false at the first item that has a catalog URL. Nothing
			// resets it, so every later item is also downloaded with false.
			boolean updateViaFtp = true;
			LiveUpdateStatus status = LiveUpdateStatus.OK;

			// The items share the 90 points that remain after the initial 10. For 3 items the
			// slice is 30. Item i=1 starts at 40, gets a downloader span of 24, reports 64 after
			// download and 67 before install, and ends at 70. For zero items, max keeps the
			// divisor at 1, the loop is skipped, and progress jumps to 100. For 7 items, integer
			// division gives a slice of 12, so the last item ends at 94.
			int progressSlice = 90 / Math.max(totalCount, 1);
			int itemProgress;
			for (UpdateInfo info : updateInfoList) {
				String productName = info.getProductName();
				i++;

				if (info.getCatalogUrl() != null) {
					updateViaFtp = false;
				}

				itemProgress = progressSlice * i + 10;
				downloader.setBaseProgress(itemProgress);
				downloader.setProgressSpan(progressSlice * 4 / 5);
				status = downloader.runUpdate(
						info,
						updateViaFtp,
						info.getCatalogUrl() != null ? info.getCatalogUrl() : downloadURL,
						this.workingFolder);

				if (!reportProgressIfActive(progressSlice * 4 / 5
						+ itemProgress, null, 2)) {
					return;
				}
				// any other status aborts the session (a connection failure ends it below)
				if (status != LiveUpdateStatus.OK
						&& status != LiveUpdateStatus.EES_NO_UPDATE
						&& status != LiveUpdateStatus.EES_CONNECT_FAILURE
						&& status != LiveUpdateStatus.EES_TRI_FILE_NOT_FOUND
						&& status != LiveUpdateStatus.EES_INVALID_TRI_FILE
						&& status != LiveUpdateStatus.EES_CONTENT_FILE_NOT_FOUND
						&& status != LiveUpdateStatus.EES_UNZIP_READ_FAILURE
						&& status != LiveUpdateStatus.EES_UNABLE_TO_UNZIP_TRI_FILE) {
					// The downloader's error message becomes the exception text. The catch below
					// picks it up, and it goes only to the debug log.
					throw new PMException(downloader.getErrorMessage());
				}
				// The tolerated error statuses fall through to default and are only logged. They
				// change neither successCount nor failedCount, so the success time can still be
				// recorded.
				switch (status) {
				case OK:
					// successCount counts downloads, while installedCount counts subscriber
					// installs, so the two can differ.
					++successCount;
					PolicyLog.logDebug("Update for " + productName
							+ " has been downloaded successfully!");
					if (!reportProgressIfActive(
							progressSlice * 9 / 10 + itemProgress,
							StringResources.getStringOrEmpty(this.context,
									R.string.liveupdate_install_update_notification),
							2)) {
						return;
					}
					// The result is not used here, and the outcome shows up only in the counters.
					installUpdate(info);
					break;
				case EES_NO_UPDATE:
					PolicyLog.logDebug(productName + " is up to date!");
					break;
				case EES_CONNECT_FAILURE:
					this.statusMessage = StringResources.getStringOrEmpty(
							this.context,
							R.string.liveupdate_log_connect_failure);
					this.notificationText = StringResources.getStringOrEmpty(
							this.context,
							R.string.liveupdate_log_connect_failure_notification);
					PolicyLog.logWarnMessage(this.context, 4,
							this.statusMessage);
					LiveUpdateController.getInstance().setResultMessage(
							this.statusMessage);
					if (!this.controller.isPending()) {
						broadcastProgress(-1, this.notificationText, 3);
					}
					// This return runs finally, which with pending false and hasError false logs
					// the completion message, and it skips the steps after the try.
					return;

				default:
					PolicyLog.logDebug("Error while processing " + productName
							+ ":" + status);
				}

				if (!reportProgressIfActive(itemProgress + progressSlice,
						null, 2)) {
					return;
				}
			}

			if (!reportProgressIfActive(100,
					StringResources.getStringOrEmpty(this.context,
							R.string.liveupdate_session_complete_notification),
					2)) {
				return;
			}

			// Items with tolerated download errors do not block this step. Only an install failure
			// or exception in this pass does.
			if (this.failedCount == 0) {
				SettingsManager
						.getInstance()
						.getUpdateSettings()
						.setSuccessUpdateTime(
								Long.valueOf(System.currentTimeMillis()));
				CommonUtils.sendRefreshBroadcast(this.context);
				this.successDateSet = true;
				PolicyLog.logDebug("Success Date is set to current time.");
			} else {
				PolicyLog
						.logDebug("Success Date is not set because some of items failed to be updated");
			}
			// With 2 downloads and 3 installs, the message is built from 2 and 3. When no item
			// downloaded, the up-to-date texts replace both strings.
			this.statusMessage = StringResources.getFormattedString(
					this.context, R.string.liveupdate_results, new Object[] {
							Integer.valueOf(successCount),
							Integer.valueOf(this.installedCount) });

			this.notificationText = StringResources
					.getFormattedString(
							this.context,
							R.string.liveupdate_results_notification,
							new Object[] { Integer.valueOf(successCount),
									Integer.valueOf(this.installedCount) });

			if (successCount == 0) {
				this.statusMessage = StringResources.getStringOrEmpty(
						this.context, R.string.liveupdate_up_to_date);
				this.notificationText = StringResources
						.getStringOrEmpty(
								this.context,
								R.string.liveupdate_up_to_date_notification);
			}
			LiveUpdateController.getInstance().setResultMessage(this.statusMessage);
			PolicyLog.logInfoText(this.context, 4, 4002, "",
					this.statusMessage);
		} catch (Exception ex) {
			hasError = true;
			String err = ex.getLocalizedMessage();
			// An empty or missing message becomes the unknown-error text followed by the
			// exception's class name in parentheses, for example
			// "(java.lang.NullPointerException)".
			if (err == null || err.equals("")) {
				err = StringResources.getStringOrEmpty(this.context,
						R.string.liveupdate_unknown_error) + "("
						+ ex.getClass().getName() + ")";
			}
			this.statusMessage = StringResources.getStringOrEmpty(this.context,
					R.string.liveupdate_space_error_dialog_title);
			this.notificationText = StringResources.getStringOrEmpty(
					this.context,
					R.string.liveupdate_space_error_dialog_title_notification);

			LiveUpdateController.getInstance().setResultMessage(this.statusMessage);
			PolicyLog.logWarnText(this.context, 4, 4002, "",
					this.statusMessage);
			PolicyLog.logDebugError(err, ex);

		} finally {
			// When the pending flag is set, the pass is treated as cancelled, so abortSession runs
			// and the cancel message is logged instead of the completion message.
			if (!this.controller.isPending()) {
				if (!hasError) {
					PolicyLog.logInfoCode(this.context, 4, 4002, "",
							R.string.liveupdate_session_complete);
				}
			} else {
				abortSession();
				PolicyLog.logInfoCode(this.context, 4, 4002, "",
						R.string.liveupdate_cancel_update);
			}
		}

		// Reached only when no return occurred inside the try.
		this.controller.deleteRecursive(this.workingFolder);

		PolicyLog.logDebug("Liveupdate session finishes!");
		// Without a listener, no completion flag or final broadcast is sent. With one, a final -1
		// carries the notification text unless the pending flag is set.
		if (this.listener != null) {
			LiveUpdateController.getInstance().setCompleted(true);
			if (!this.controller.isPending()) {
				broadcastProgress(-1, this.notificationText, 3);
			} else {
				abortSession();
			}
		}

		// Clears the title so a later pass does not show this one's last subtitle.
		LiveUpdateController.getInstance().setProgressTitle(null);
	}

	// When disabled, the LiveUpdate administrator server is used if the
	// settings allow it.
	public final void setPromptEnabled(boolean enabled) {
		this.promptEnabled = enabled;
	}

	/**
	 * Broadcasts and returns true while the pending flag is clear. Otherwise it sends nothing and
	 * returns false, and every caller in execute then returns at once.
	 */
	public final boolean reportProgressIfActive(int progress, String subTitle,
			int refreshType) {
		if (!this.controller.isPending()) {
			broadcastProgress(progress, subTitle, 2);
			return true;
		}

		return false;
	}

	public final boolean isSuccessDateSet() {
		return this.successDateSet;
	}
}
