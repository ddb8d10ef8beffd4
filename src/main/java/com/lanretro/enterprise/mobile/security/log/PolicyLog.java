/*
 * Writes activity-log events through EventStore and debug lines to logcat under the tag "SymMS".
 * The public event methods differ only in the fixed level they pass, whether the message comes
 * from a string resource, and whether they first check the global debug-logging setting. Every one
 * of them ends in send, which trims the store and then inserts one row built by
 * EventTable.createValues. Each method gated by getEnableDebugLogging passes true as the store
 * flag, and each ungated one passes false. sendPolicies instead inserts a prebuilt batch and
 * starts a log upload.
 */
package com.lanretro.enterprise.mobile.security.log;

import android.content.Context;
import android.util.Log;

import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.activitylog.ActivityLogDatabase;
import com.lanretro.enterprise.mobile.security.activitylog.EventStore;
import com.lanretro.enterprise.mobile.security.activitylog.EventTable;

import java.util.List;

public final class PolicyLog {

    /**
     * Resources.getString throws Resources.NotFoundException for an unknown id. Callers evaluate
     * this before send's try block, so that exception reaches the caller instead of being
     * swallowed.
     */
    private static String getString(Context context, int resId) {
        return context.getResources().getString(resId);
    }

    /**
     * Resolves the message from resId and records it with error code 0 and empty secondary info.
     */
    public static void logInfo(Context context, int eventType, int resId) {
        send(context, false, 1, eventType, 0, "", getString(context, resId));
    }

    public static void logInfoCode(Context context, int eventType, int errorCode, final String secondaryInfo, int resId) {
        send(context, false, 1, eventType, errorCode, secondaryInfo, getString(context, resId));
    }

    public static void logInfoText(Context context, int eventType, int errorCode, final String secondaryInfo, String message) {
        send(context, false, 1, eventType, errorCode, secondaryInfo, message);
    }

    public static void logInfoMessage(Context context, int eventType, String message) {
        send(context, false, 1, eventType, 0, "", message);
    }

    /**
     * Being static synchronized, it shares the class lock with sendPolicies, so a trim and its
     * insert never interleave with another thread's write. The trim runs before every insert, so
     * the store is cut back before the new row is added. Any exception, such as a failing store
     * lookup, is caught and only its message goes to logcat, so callers cannot tell whether the
     * event was stored.
     */
    private static synchronized void send(final Context context, final boolean onlyStoreFlag, final int level, final int eventType, final int errorCode,
                                              final String secondaryInfo, final String message) {
        try {
            ActivityLogDatabase database = ActivityLogDatabase.getInstance();
            EventStore store = database.getStore(onlyStoreFlag);
            store.trim();
            store.insert(EventTable.createValues(level, eventType, errorCode, secondaryInfo, message));
        } catch (Exception e) {
            logDebug(e.getMessage());
        }
    }

    /**
     * A null message, as from an exception without one, is logged as the literal "Null" so a line
     * is still written.
     */
    public static void logDebug(String message) {
        Log.d("SymMS", (null != message) ? message : "Null");
    }

    public static void logDebugError(String message, Throwable throwable) {
        Log.d("SymMS", (null != message) ? message : "Null", throwable);
    }

    /**
     * A null or empty list returns before the database is touched, and no upload starts. Otherwise
     * the whole list goes in one insertAll call; if that throws, the exception is only logged and
     * startUploadLog is skipped.
     */
    public static synchronized void sendPolicies(boolean onlyStoreFlag, List values) {
        if (values == null || values.size() == 0) {
            return;
        }
        try {
            ActivityLogDatabase database = ActivityLogDatabase.getInstance();
            EventStore store = database.getStore(false);
            store.insertAll(values);
            CommonUtils.startUploadLog();
        } catch (Exception e) {
            logDebug(e.getMessage());
        }
    }

    public static void logWarnIfEnabled(Context context, int eventType, int resId) {
        // The setting is read on each call, so a change takes effect at once. When it is off, the
        // resource is never resolved and nothing is written.
        if (SettingsManager.getInstance().getGlobalSettings().getEnableDebugLogging()) {
            send(context, true, 1, eventType, 0, "", getString(context, resId));
        }
    }

    public static void logWarnCodeIfEnabled(Context context, int eventType, int errorCode, String secondaryInfo, final int resId) {
        if (SettingsManager.getInstance().getGlobalSettings().getEnableDebugLogging()) {
            send(context, true, 1, eventType, errorCode, secondaryInfo, getString(context, resId));
        }
    }

    /**
     * Ungated, so it writes whatever the debug-logging setting is, and keeps the caller's error
     * code and secondary info.
     */
    public static void logWarnText(Context context, int eventType, int errorCode, String secondaryInfo, String message) {
        send(context, false, 2, eventType, errorCode, secondaryInfo, message);
    }

    public static void logWarnMessage(Context context, int eventType, String message) {
        send(context, false, 2, eventType, 0, "", message);
    }

    public static void logErrorCodeIfEnabled(Context context, int eventType, int errorCode, String secondaryInfo, final int resId) {
        if (SettingsManager.getInstance().getGlobalSettings().getEnableDebugLogging()) {
            send(context, true, 2, eventType, errorCode, secondaryInfo, getString(context, resId));
        }
    }

    public static void logErrorText(Context context, int eventType, int errorCode, String secondaryInfo, String message) {
        send(context, false, 3, eventType, errorCode, secondaryInfo, message);
    }

    public static void logErrorMessage(Context context, int eventType, String message) {
        send(context, false, 3, eventType, 0, "", message);
    }

    public static void logNoticeIfEnabled(Context context, int eventType, int errorCode, String secondaryInfo, String message) {
        if (SettingsManager.getInstance().getGlobalSettings().getEnableDebugLogging()) {
            send(context, true, 1, eventType, errorCode, secondaryInfo, message);
        }
    }

    /**
     * The only method that passes level 4.
     */
    public static void logNotice(Context context, int eventType, String message) {
        send(context, false, 4, eventType, 0, "", message);
    }

    public static void logAlertIfEnabled(Context context, int eventType, int errorCode, String secondaryInfo, String message) {
        if (SettingsManager.getInstance().getGlobalSettings().getEnableDebugLogging()) {
            send(context, true, 3, eventType, errorCode, secondaryInfo, message);
        }
    }

    public static void logAlert(Context context, int eventType, String message) {
        if (SettingsManager.getInstance().getGlobalSettings().getEnableDebugLogging()) {
            send(context, true, 1, eventType, 0, "", message);
        }
    }

    public static void logVerboseIfEnabled(Context context, int eventType, String message) {
        if (SettingsManager.getInstance().getGlobalSettings().getEnableDebugLogging()) {
            send(context, true, 2, eventType, 0, "", message);
        }
    }

    public static void logTraceIfEnabled(Context context, int eventType, String message) {
        if (SettingsManager.getInstance().getGlobalSettings().getEnableDebugLogging()) {
            send(context, true, 3, eventType, 0, "", message);
        }
    }

}
