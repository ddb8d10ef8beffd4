package com.lanretro.enterprise.mobile.security.upgrade;

import android.content.Context;
import android.content.Intent;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.ScreenController;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.network.GatewayApi;
import com.lanretro.enterprise.mobile.security.util.StreamDigest;
import com.lanretro.enterprise.mobile.security.util.StringResources;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads the application APK into the MobileSecurity.apk file, checks its hash
 * and then hands over to the upgrade screen.
 */
public final class UpgradeManager {

	public static final String MOBILESECURITY_APK_FILENAME = "MobileSecurity.apk";
	private static UpgradeManager instance = null;
	private boolean upgrading = false;
	private boolean alreadyDownloaded = false;
	private Context context = null;

	private UpgradeManager(Context ctx) {
		// Keeps the application context, so the singleton does not hold on to a caller's activity.
		context = ctx.getApplicationContext();
	}

	/**
	 * Synchronized so concurrent first calls create only one instance; later calls ignore their
	 * context argument.
	 */
	public static synchronized UpgradeManager getInstance(final Context context) {
		if (instance == null) {
			instance = new UpgradeManager(context);
		}
		return instance;
	}

    /**
     * Records the installed version and logs an upgrade or a downgrade of the application.
     * 
     * @param context
     * @return true, if there is no previous version, the version is unchanged or it was upgraded.
     * @return false, if the version was downgraded or could not be compared.
     */
    public static boolean checkUpgrade(Context context) {
        final String curVersion =
                SettingsManager.getInstance().getUpgradeSettings().getInstalledVersion();
        final String latestVersion = CommonUtils.getAppVersion();

        // An empty stored version counts as a first run: the current version is recorded and no
        // log entry is written.
        if (curVersion.equals("")) {
            // No previous version exist
            SettingsManager.getInstance().getUpgradeSettings().setInstalledVersion(latestVersion);
            return true;
        } else if (curVersion.equals(latestVersion)) {
            return true;
        }
        // The previous version exists, compare the current version
        try {
            // The code treats 0 as an upgrade and 1 as a downgrade; any other result returns false
            // and leaves the stored version unchanged.
            int ret = CommonUtils.compareVersions(latestVersion, curVersion);
            switch (ret) {
                case 0:
                    SettingsManager.getInstance().getUpgradeSettings().setInstalledVersion(latestVersion);
                    PolicyLog.logNoticeIfEnabled(
                            context,
                            10,
                            10007,
                            "",
                            StringResources.getFormattedString(context,
                                    R.string.upgrade_version_upgrade,
                                    curVersion,
                                    latestVersion));

                    return true;

                // The stored version is not updated on a downgrade, so every later call logs the
                // downgrade again.
                case 1:
                    PolicyLog.logNoticeIfEnabled(context, 10,
                            10008,
                            "",
                            StringResources.getFormattedString(context,
                                    R.string.upgrade_version_downgrade,
                                    curVersion,
                                    latestVersion));
                    break;
                default:
                    // do nothing
            }

        } catch (NumberFormatException e) {
            // An unparsable version leaves the stored version unchanged and returns false.
            PolicyLog.logDebugError(e.getMessage(), e);
        }

        return false;
    }

	/**
	 * Downloads the APK.
	 * 
	 * @return true if the download was successful, false otherwise.
	 */
	private boolean downloadApk() {

		final String url = SettingsManager.getInstance().getUpgradeSettings().getDownloadUrl();
        final boolean useWifiOnlyWhenRoaming =
                SettingsManager.getInstance().getGlobalSettings().getDisableRoamingCommunications();

		byte[] buffer = new byte[1024];
		FileOutputStream fos = null;
		InputStream is = null;
		try {
            is = GatewayApi.openStream(url,
                    useWifiOnlyWhenRoaming);
			// A null stream returns false before the APK file is created or overwritten.
			if (is == null) {
				return false;
			}
			// Without MODE_APPEND, this replaces any earlier download instead of appending to it.
			fos = context.openFileOutput(MOBILESECURITY_APK_FILENAME, Context.MODE_WORLD_READABLE);

			int bytesRead;
			while ((bytesRead = is.read(buffer)) != -1) {
				fos.write(buffer, 0, bytesRead);
			}
			fos.flush();
		} catch (IOException e) {
			PolicyLog.logDebugError(e.getMessage(), e);
			// A partial file may remain here; startUpgrade deletes it when the download fails.
			return false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					PolicyLog.logDebugError(e.getMessage(), e);
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					PolicyLog.logDebugError(e.getMessage(), e);
				}
			}
		}

		return true;
	}

	/**
	 * Check the new available version for update. All the conditions below must be satisfied:
	 * 1. the update option is turned on.
	 * 2. The available version is newer than the current one.
	 * 3. The matching APK was already downloaded, or a usable network is available.
	 * 
	 * @return true if an update is needed, false otherwise.
	 */
	private boolean isUpdateNeeded() {
		boolean needUpgrade = false;
		alreadyDownloaded = false;

        final boolean enable =
                SettingsManager.getInstance().getUpgradeSettings().isUpgradeEnabled();
        final String newVersion = SettingsManager.getInstance().getUpgradeSettings().getAvailableVersion();
        final String newVersionHash =
                SettingsManager.getInstance().getUpgradeSettings().getAvailableVersionHash();

		// Checked first, so a disabled upgrade never reads the APK file or checks the network.
		if (!enable) {
			return false;
		}
		try {

			int ret = CommonUtils.compareVersions(CommonUtils.getAppVersion(),
                    newVersion);
			// A result of 1 is taken as the available version being newer than the running app,
			// matching the downgrade case in checkUpgrade.
			if (ret == 1) {
				String hashInFile = readDownloadedHash();
				// A stored APK whose hash matches lets startUpgrade skip the download. The
				// comparison ignores case, and a missing or unreadable file gives null and falls
				// to the network check.
				if (hashInFile != null && hashInFile.equalsIgnoreCase(newVersionHash)) {
					alreadyDownloaded = true;
					needUpgrade = true;
				} else {
                    boolean wifiOnly = SettingsManager.getInstance().getGlobalSettings().getDisableRoamingCommunications();

					// If the wifi only flag is set, but no wifi network is available, return false.
					if (wifiOnly && !CommonUtils.isNetworkUsable(context, wifiOnly)) {
						return false;
					}
					// When wifi-only flag is unset, or the wifi-only and wifi available
					// return the result.
					needUpgrade = CommonUtils.isNetworkUsable(context, false);
				}
			}

		} catch (NumberFormatException nfe) {
			// Don't perform upgrade if any of the versions is in invalid format.
			return false;
		}

		return needUpgrade;
	}

	/**
	 * Computes the hash of the downloaded APK file.
	 * 
	 * @return the hash of the downloaded APK file.
	 *         If failed, return null.
	 */
	private String readDownloadedHash() {
		InputStream is = null;
		String ret = null;
		try {
			is = context.openFileInput(MOBILESECURITY_APK_FILENAME);
			if (is != null) {
                // Hashes the whole file. Any failure while opening or reading is logged and gives
                // null.
                ret = StreamDigest.sha256(is);
			}

		} catch (FileNotFoundException e) {
			PolicyLog.logDebugError(e.getMessage(), e);

		} catch (Exception e) {
			PolicyLog.logDebugError(e.getMessage(), e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					PolicyLog.logDebugError(e.getMessage(), e);
				}
			}
		}
		return ret;

	}

	/**
	 * Checks for a newer version, downloads it if needed and opens the upgrade screen.
	 */
	public final void startUpgrade() {
        // Checked before the busy flag is taken, so a disallowed call never blocks a later one.
        if (!SettingsManager.getInstance().getGlobalSettings().getEnrollment()) {
            return;
        }
		// Test-and-set under the lock: a call made while another is running returns at once.
		synchronized (this) {
			if (upgrading) {
				return;
			} else {
				upgrading = true;
			}
		}

		PolicyLog.logNoticeIfEnabled(context,
                10,
                10001,
                "",
                StringResources.getStringOrEmpty(context, R.string.upgrade_started));

		try {
			if (isUpdateNeeded()) {
				if (!alreadyDownloaded) {
					// Short-circuit: the hash is checked only after a successful download. Either
					// failure deletes the file, so a bad APK is not kept.
					if (!downloadApk() || !isDownloadValid()) {
						File f = context.getFileStreamPath(MOBILESECURITY_APK_FILENAME);
						if (f.exists()) {
							boolean result = f.delete();
							if (!result) {
								PolicyLog.logDebug("The APK file cannot be deleted!");
							}
						}
						PolicyLog.logNoticeIfEnabled(context,
                                10,
                                10004,
                                "",
                                StringResources.getStringOrEmpty(context,
												R.string.upgrade_download_fail));
						return;
					}
					PolicyLog.logNoticeIfEnabled(context,
                            10,
                            10003,
                            "",
                            StringResources.getStringOrEmpty(context,
											R.string.upgrade_download_success));
				}
			} else {
				PolicyLog.logNoticeIfEnabled(context,
                        10,
						10002,
                        "",
                        StringResources.getStringOrEmpty(context,
										R.string.upgrade_no_update));
				return;
			}

			// check again that upgrades are still allowed
			if (!SettingsManager.getInstance().getGlobalSettings().getEnrollment()) {
				return;
			}

			Intent intent = new Intent();
			// set FLAG_ACTIVITY_NEW_TASK flag so that the activity is launched in a new task
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ScreenController.getInstance().onActivityResult(5,
                    intent);

		} catch (Exception e) {
			PolicyLog.logDebugError(e.getMessage(), e);
		} finally {
			// Runs on every exit, including early returns and exceptions, so the next call can
			// start.
			upgrading = false;
		}
	}

	/**
	 * Compare the hash of the downloaded file with the expected hash from the upgrade settings.
	 * @return true if the hash matched which means the downloaded is valid, false else.
	 */
	public final boolean isDownloadValid() {

		// Reads the file hash again instead of reusing the result from isUpdateNeeded, since the
		// file was just rewritten.
		String downloadedVersionHash = readDownloadedHash();
		return downloadedVersionHash != null &&
                downloadedVersionHash.equalsIgnoreCase(SettingsManager.getInstance()
                        .getUpgradeSettings().getAvailableVersionHash());
	}

}
