/*
 * Fetches policy XML, either from the bundled asset localpolicy.xml or from GatewayApi, and passes
 * it to PolicyParser. It records the outcome in the activity log and posts toast text through
 * ToastHandler. A static updating flag, set at the start of a run and cleared in finally, makes a
 * call that arrives during a run return at once. startUpdate runs the remote update on its own
 * thread. That path drops the response if the account key changes mid-request, may unenroll on a
 * reset response, and calls CommonUtils.startUpgrade whenever no new policy was applied.
 */
package com.lanretro.enterprise.mobile.security.policy;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.network.CommandValidator;
import com.lanretro.enterprise.mobile.security.network.GatewayApi;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.unenroll.Unenroller;
import com.lanretro.enterprise.mobile.security.util.StringResources;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class PolicyUpdater {

    private static boolean updating = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that initializes this class, and
     * handleMessage runs on that thread.
     */
    private static final Handler handler = new ToastHandler();

    /**
     * what carries the toast's string resource id, which ToastHandler checks, and obj carries the
     * text to show.
     */
    private static void sendToast(int what, String reason) {
        if (handler != null) {
            final Message msg = handler.obtainMessage(what);
            msg.obj = reason;
            handler.sendMessage(msg);
        }
    }

    public static void updateLocalPolicy(Context context) {
        if (isUpdating()) {
            return;
        }
        updating = true;
        boolean success = false;
        InputStream in = null;
        // Exceptions here are logged only to logcat, so such a failure writes no activity-log
        // entry. The stream is closed and the flag cleared in every case.
        try {
            AssetManager assetManager = context.getAssets();
            in = assetManager.open("localpolicy.xml");
            success = PolicyParser.parsePolicy(context, in, "ResourceID", true);
            if (success) {
                PolicyLog.logInfoText(context, 6, 6002, "",
                    context.getString(R.string.policy_get_local_success));
            } else {
                PolicyLog.logWarnText(context, 6, 6002, "",
                    context.getString(R.string.policy_get_local_fail));
            }
        } catch (IllegalArgumentException e) {
            PolicyLog.logDebug(e.getMessage());
        } catch (IllegalStateException e) {
            PolicyLog.logDebug(e.getMessage());
        } catch (IOException e) {
            PolicyLog.logDebugError(e.getMessage(), e);
        } catch (Exception e) {
            PolicyLog.logDebugError(e.getMessage(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    PolicyLog.logDebug(e.getMessage());
                }
            }
            updating = false;
        }
    }

    /**
     * Returns at once; force reaches updatePolicy as isKCA.
     */
    public static void startUpdate(Context context, boolean force) {
        Thread thread = new Thread(new UpdateTask(context, force), "PolicyUpdateRequest");
        thread.start();
    }

    public static void setUpdating(boolean updating) {
        PolicyUpdater.updating = updating;
    }

    public static synchronized boolean isUpdating() {
        return PolicyUpdater.updating;
    }

    public static void updatePolicy(Context context, boolean isKCA) {
        if (isUpdating()) {
            return;
        }
        if (!SettingsManager.getInstance().getGlobalSettings().getEnrollment()) {
            return;
        }
        // Only delay the random time for regular update
        if (!isKCA) {
            CommonUtils.sleepRandomDelay();
        }
        // Re-checked after the delay because the flag or the enrollment can change while this
        // thread sleeps.
        if (isUpdating() || !SettingsManager.getInstance().getGlobalSettings().getEnrollment()) {
            return;
        }

        PolicyLog.logDebug("Start to update policy.");
        // The key is captured before the request and compared before and after it, so a response
        // fetched for a key that is no longer current is dropped. These early returns still run
        // finally, which, with success false, writes the update-failure entry and calls
        // startUpgrade.
        final String accountKey = CommonUtils.getAccountKey();
        updating = true;
        boolean updated = false;
        boolean success = false;
        boolean reportFailure = true;

        try {
            if (!CommonUtils.isCurrentAccountKey(accountKey)) {
                return;
            }
            final String httpResponse = GatewayApi.getPolicy(isKCA);
            if (!CommonUtils.isCurrentAccountKey(accountKey)) {
                return;
            }
            if (!CommandValidator.isSuccess(httpResponse)) {
                // A reset response unenrolls before the failure is logged and toasted.
                if (CommandValidator.needsReset(httpResponse)) {
                    Unenroller.unenroll();
                }
                final String logMessage = StringResources.getFormattedString(context,
                    R.string.policy_get_fail);
                final String toastMessage = StringResources.getFormattedString(context,
                    R.string.policy_get_fail_toast);
                PolicyLog.logWarnText(context, 6, 6001,
                    "", logMessage);
                sendToast(R.string.policy_get_fail_toast, toastMessage);
                // The failed request is already logged; no separate update failure entry
                reportFailure = false;
                return;
            }
            // A response without a policy counts as success, so no failure entry is written.
            // updated stays false, so startUpgrade still runs.
            boolean noPolicy = !CommandValidator.hasPolicy(httpResponse);
            if (noPolicy) {
                final String logMessage = StringResources.getFormattedString(context,
                    R.string.policy_get_notmodified);
                final String toastMessage = StringResources.getFormattedString(context,
                    R.string.policy_get_notmodified_toast);
                PolicyLog.logInfoText(context, 6, 6001,
                    "", logMessage);
                success = true;
                sendToast(R.string.policy_get_notmodified_toast, toastMessage);
                return;
            }
            // When debug logging is on, the whole response text is formatted into the notice.
            PolicyLog.logNoticeIfEnabled(context, 6,
                6001, "", StringResources.getFormattedString(
                    context, R.string.policy_get_success, httpResponse));

            // The response is parsed from its UTF-8 bytes with the captured account key.
            ByteArrayInputStream byteInputStream = new ByteArrayInputStream(httpResponse.getBytes("UTF-8"));
            success = PolicyParser.parsePolicy(context, byteInputStream,
                accountKey, false);
            if (success) {
                // Only a parsed policy sets updated, which skips startUpgrade, and records the
                // last communication time. A false parse sends no toast, and finally writes the
                // failure entry.
                updated = true;
                SettingsManager.getInstance().getGlobalSettings().setLastCommTime(System.currentTimeMillis());
                final String logMessage = StringResources.getFormattedString(context,
                    R.string.policy_update_success);
                final String toastMessage = StringResources.getFormattedString(context,
                    R.string.policy_update_success_toast);
                PolicyLog.logInfoText(context, 6,
                    6002, "", logMessage);
                sendToast(R.string.policy_update_success_toast, toastMessage);
            }
        } catch (IllegalArgumentException e) {
            PolicyLog.logDebug(e.getMessage());
        } catch (IllegalStateException e) {
            PolicyLog.logDebug(e.getMessage());
        } catch (UnsupportedEncodingException e) {
            PolicyLog.logDebug(e.getMessage());
        } catch (Exception e) {
            PolicyLog.logDebugError(e.getMessage(), e);
        } finally {
            // For example, a parse that throws leaves success false and reportFailure true, so
            // both the failure entry and startUpgrade run. A rejected response sets reportFailure
            // false, so only startUpgrade runs.
            if (!success && reportFailure) {
                PolicyLog.logWarnText(context, 6, 6002, "",
                    context.getString(R.string.policy_update_fail));
            }
            if (!updated) {
                CommonUtils.startUpgrade(context);
            }
            updating = false;
        }
    }

}
