/*
 * Coordinates live update runs through one process-wide controller, which keeps its state as bits
 * of one int plus progress and message values that other code sets and reads. notifyUpdate marks a
 * run as scheduled and queues a LiveUpdateTask. performUpdate clears the pending bit, sets the
 * running bit, runs a LiveUpdateSession and may run it again with prompting, then clears running
 * and removes the temporary update folders. canScheduleUpdate checks settings, network, call and
 * eligibility state before a run, and the scheduled bit relaxes some of these checks.
 */
package com.lanretro.enterprise.mobile.security.liveupdate;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.common.EventQueue;
import com.lanretro.enterprise.mobile.security.core.LiveUpdateStatus;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;

import java.io.File;
import java.io.IOException;

public final class LiveUpdateController
{
    /**
     * Created once when the class loads, so getInstance never returns null and every caller shares
     * the same flags and progress.
     */
    private static LiveUpdateController instance;
    // Bit flags: 0x1 running, 0x2 pending, 0x100 scheduled
    public int flags;
    private boolean autoEnabled;
    private boolean manualOnly;
    private int progress;
    private String progressTitle;
    private String resultMessage;
    
    static {
        LiveUpdateController.instance = new LiveUpdateController();
    }
    
    private LiveUpdateController() {
        // The starting value has none of the running, pending or scheduled bits set.
        this.flags = 0x0 ^ 0x4;
        this.autoEnabled = true;
        this.manualOnly = false;
        this.progress = 0;
        this.progressTitle = null;
        this.resultMessage = null;
    }
    
    public static LiveUpdateController getInstance() {
        return LiveUpdateController.instance;
    }
    
    /**
     * Builds a path under the app's files directory that ends in a separator, and creates it with
     * mkdir, which makes only the last level. Returns null only when the folder is absent and
     * cannot be made; a failed chmod is logged and the path is still returned.
     */
    private static String createTempDirectory(final Context context) {
        final String path = String.valueOf(context.getFilesDir().getAbsoluteFile()) + File.separator + "SymMS_update_temp" + File.separator;
        final File file = new File(path);
        if (!file.exists() && !file.mkdir()) {
            return null;
        }
        try {
            Runtime.getRuntime().exec("chmod 711 " + path);
            return path;
        }
        catch (IOException ex) {
            Log.e("LiveUpdate", "Error to change permission " + path, ex);
            return path;
        }
    }
    
    public final void setProgress(final int progress) {
        this.progress = progress;
    }
    
    public final void notifyUpdate(final Context context) {
        PolicyLog.logDebug("notifyUpdate");
        // While a run is in progress this is a no-op, so the scheduled bit is not set and no
        // second task is queued.
        if (this.isRunning()) {
            return;
        }
        // The scheduled bit is set before queuing, so isScheduled already reports true when the
        // task is picked up.
        this.setScheduled(true);
        EventQueue.getInstance().enqueue(new LiveUpdateTask(context));
    }
    
    public final void setProgressTitle(final String progressTitle) {
        this.progressTitle = progressTitle;
    }
    
    /**
     * Sets or clears only bit 0x2, because 0xFFFFFFFD is the complement of 0x2. For example, flags
     * 0x103 becomes 0x101 and the other bits are kept.
     */
    public final void setPending(final boolean pending) {
        if (pending) {
            this.flags |= 0x2;
            return;
        }
        this.flags &= 0xFFFFFFFD;
    }
    
    public final int getProgress() {
        return this.progress;
    }
    
    public final void performUpdate(final Context context) {
        // Pending is cleared even when the method then returns early because a run is already
        // going.
        this.setPending(false);
        if (this.isRunning()) {
            return;
        }
        // Assigning rather than or-ing discards the pending and scheduled bits, so after these two
        // lines flags is exactly 0x10001 and isRunning is true.
        this.flags = 0x1;
        this.flags ^= 0x10000;
        final LiveUpdateHelper liveUpdateHelper = new LiveUpdateHelper(context);
        final LiveUpdateSession liveUpdateSession = new LiveUpdateSession(context, liveUpdateHelper);
        // The first attempt runs with prompting off. A retry with prompting on happens only when
        // the first attempt set no success date and the settings allow both admin live update and
        // failover.
        liveUpdateSession.setPromptEnabled(false);
        liveUpdateSession.execute();
        final LiveUpdateStatus updateSettings = SettingsManager.getInstance().getUpdateSettings();
        final boolean adminAllowed = updateSettings.getAllowLiveupdateAdmin();
        final boolean failoverEnabled = updateSettings.getLiveupdateFailover();
        if (!liveUpdateSession.isSuccessDateSet() && adminAllowed && failoverEnabled) {
            liveUpdateSession.setPromptEnabled(true);
            liveUpdateSession.execute();
        }
        // Running is cleared before the cleanup, so isRunning already reports false while the
        // folders are removed.
        this.setCompleted(true);
        // Both the folder on external storage and the one in the app's files directory are removed
        // together with their contents.
        this.deleteRecursive(String.valueOf(Environment.getExternalStorageDirectory()) + File.separator + "SymMS_update_temp" + File.separator);
        this.deleteRecursive(String.valueOf(context.getFilesDir().getAbsoluteFile()) + File.separator + "SymMS_update_temp" + File.separator);
    }
    
    public final void setResultMessage(final String resultMessage) {
        this.resultMessage = resultMessage;
    }
    
    /**
     * Sets or clears only bit 0x100, because 0xFFFFFEFF is its complement.
     */
    public final void setScheduled(final boolean scheduled) {
        if (scheduled) {
            this.flags |= 0x100;
            return;
        }
        this.flags &= 0xFFFFFEFF;
    }
    
    public final String getProgressTitle() {
        return this.progressTitle;
    }
    
    // Updates are staged in the app's own storage, even when it is low: other apps can change
    // files on the shared external storage before the engine loads them
    public final String getTempDirectory(final Context context) {
        return createTempDirectory(context);
    }
    
    /**
     * Deletes depth first, removing children before their folder, since File.delete does not
     * remove a folder that still holds entries. If listFiles returns null, only the folder itself
     * is tried. Any exception is logged and swallowed, so callers learn of a failure only through
     * the debug log.
     */
    public final void deleteRecursive(final String pathname) {
        try {
            final File file = new File(pathname);
            if (file.exists()) {
                if (file.isDirectory()) {
                    final File[] listFiles = file.listFiles();
                    if (listFiles != null) {
                        for (int i = 0; i < listFiles.length; ++i) {
                            final File child = listFiles[i];
                            this.deleteRecursive(child.getAbsolutePath());
                        }
                    }
                }
                final boolean exists = file.exists();
                boolean failed = false;
                if (exists) {
                    final boolean delete = file.delete();
                    failed = false;
                    if (!delete) {
                        failed = true;
                    }
                }
                if (failed) {
                    PolicyLog.logDebug("Failed to delete LU definition.");
                }
            }
        }
        catch (Exception ex) {
            PolicyLog.logDebugError(ex.getMessage(), ex);
        }
    }
    
    public final void reset(final boolean b) {
        // Clears every bit, so isRunning, isPending and isScheduled all report false afterwards.
        this.flags = 0x0;
    }
    
    public final boolean isRunning() {
        return (this.flags & 0x1) != 0x0;
    }
    
    /**
     * Returns true only when every check passes, in this order: live update enabled, schedule
     * permission, network, call state, then battery eligibility and recent check. Each refusal
     * after the schedule check logs a coded entry.
     */
    public final boolean canScheduleUpdate(final Context context) {
        final boolean liveupdateEnabled = SettingsManager.getInstance().getUpdateSettings().getLiveupdateEnabled();
        boolean b = false;
        if (!liveupdateEnabled) {
            return b;
        }
        // Whenever the scheduled bit is clear, network-available triggering is switched on in the
        // update settings, even if a later check then refuses.
        if (!this.isScheduled()) {
            SettingsManager.getInstance().getUpdateSettings().setTriggerOnNetworkAvailable(true);
        }
        if (!SettingsManager.getInstance().getUpdateSettings().getManualUserCheckEnabled() && !this.isScheduled()) {
            PolicyLog.logDebug("LiveUpdate schedule update is not enabled!");
            return b;
        }
        final boolean roamingDisabled = SettingsManager.getInstance().getGlobalSettings().getDisableRoamingCommunications();
        // A scheduled run passes false as the roaming restriction; otherwise the global roaming
        // setting is passed. The roaming code is logged only for network type 0 with roaming
        // disabled while roaming; any other failure logs the no-network code.
        if (!CommonUtils.isNetworkUsable(context, this.isScheduled() ? false : roamingDisabled)) {
            if (CommonUtils.getNetworkType(context) == 0 && roamingDisabled && CommonUtils.isRoaming(context)) {
                PolicyLog.logDebug("Network is roaming and LiveUpdate under roaming is disabled");
                PolicyLog.logInfoCode(context, 4, 4016, "", R.string.liveupdate_schedule_roaming_disabled);
                return b;
            }
            PolicyLog.logDebug("LiveUpdate session aborted: no network available!");
            PolicyLog.logInfoCode(context, 4, 4017, "", R.string.liveupdate_log_schedule_no_network);
            return b;
        }
        else if (!CommonUtils.isNotInCall(context)) {
            PolicyLog.logInfoCode(context, 4, 4018, "", R.string.log_liveupdate_failed_due_phone_busy);
            PolicyLog.logDebug("Phone is busy. Quit schedule update.");
            return b;
        }
        else if ((!CommonUtils.isEligible() || CommonUtils.isRecentlyChecked(600)) && !this.isScheduled()) {
            if (!CommonUtils.isEligible()) {
                PolicyLog.logWarnCodeIfEnabled(context, 4, 4020, "", R.string.log_liveupdate_skipped_due_to_battery_lower);
                return b;
            }
            PolicyLog.logWarnCodeIfEnabled(context, 4, 4021, "", R.string.log_liveupdate_skipped_within_ten_minutes_after_reboot);
            return b;
        }
        else {
            b = true;
            return b;
        }
    }
    
    // Ends the run that performUpdate started, however its sessions ended
    public final void setCompleted(final boolean completed) {
        // Passing true clears only bit 0x1 and keeps pending and scheduled; passing false sets the
        // bit again.
        if (completed) {
            this.flags &= 0xFFFFFFFE;
            return;
        }
        this.flags |= 0x1;
    }
    
    public final void toggleRunning() {
        // Flips the running bit whatever its state, so two calls leave it unchanged.
        this.flags ^= 0x1;
    }
    
    public final boolean isPending() {
        return (this.flags & 0x2) != 0x0;
    }
    
    public final boolean isScheduled() {
        return (this.flags & 0x100) != 0x0;
    }
}
