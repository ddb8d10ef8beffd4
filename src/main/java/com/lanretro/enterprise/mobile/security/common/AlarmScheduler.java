/*
 * Sets and cancels the agent's repeating AlarmManager wakeups, which start services for remote
 * commands, policy checks, inventory, log upload and an hourly on-alarm intent. onSettingsChanged
 * is the entry point: for each condition name it cancels the affected alarms and then schedules
 * them again from a fresh AgentStatus read. Intervals come from AgentStatus in seconds and are
 * multiplied by 1000 to get milliseconds. The last sync times decide how soon the first run
 * happens. Each cancel method rebuilds the same action and package as its scheduler, so
 * PendingIntent.getService resolves to the same PendingIntent that AlarmManager.cancel removes.
 */
package com.lanretro.enterprise.mobile.security.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public final class AlarmScheduler {

    /**
     * Removes all five alarms and schedules nothing in their place.
     */
    public static void cancelAll(Context ctx) {
        cancelRemoteCommand(ctx);
        cancelPolicy(ctx);
        cancelInventory(ctx);
        cancelUploadLog(ctx);
        cancelOnAlarm(ctx);
    }

    /**
     * The package, request code 0 and flags must match scheduleRepeating. PendingIntent matching
     * compares the intent's action, package and other filter fields but not its extras, so a
     * different package would match nothing and leave the alarm active.
     */
    private static void cancelAlarm(Context ctx, Intent intent) {
        intent.setPackage(ctx.getPackageName());
        PendingIntent sender = PendingIntent.getService(
                ctx.getApplicationContext(), 0, intent, 0);
        android.app.AlarmManager am = (android.app.AlarmManager) ctx
                .getApplicationContext().getSystemService(
                        Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    // First run after initInterval milliseconds, then every interval milliseconds.
    private static void scheduleRepeating(Context ctx, Intent intent,
            long interval, long initInterval) {
        intent.setPackage(ctx.getPackageName());
        PendingIntent sender = PendingIntent.getService(
                ctx.getApplicationContext(), 0, intent, 0);
        // The Calendar round trip yields just currentTimeMillis plus initInterval.
        java.util.Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + initInterval);
        android.app.AlarmManager am = (android.app.AlarmManager) ctx
                .getApplicationContext().getSystemService(
                        Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device. Setting a repeating alarm for an
        // equal PendingIntent replaces any alarm already set for it, so rescheduling never stacks
        // duplicates.
        am.setRepeating(android.app.AlarmManager.RTC_WAKEUP,
                c.getTimeInMillis(), interval, sender);
    }

    /**
     * Log upload reuses the inventory interval, but it measures the delay from the last log sync
     * time.
     */
    private static void scheduleUploadLog(Context ctx,
            com.lanretro.enterprise.mobile.security.core.AgentStatus status) {
        long interval = status.getInventoryInterval() * 1000L;
        long lastUpdateTime = status.getLastLogSyncTime();
        long now = System.currentTimeMillis();
        Intent intent = new Intent(
                "com.lanretro.enterprise.mobile.security.uploadlog");
        intent.putExtra("isFromSchedule", true);
        // A value of -1 means no sync has been recorded, so the first upload waits one full
        // interval.
        if (lastUpdateTime != -1) {
            // Overdue, or the clock was set back past the last sync, so the alarm fires after 1 ms.
            if (now - lastUpdateTime >= interval || now <= lastUpdateTime) {
                scheduleRepeating(ctx, intent, interval, 1);
            } else {
                // The remaining wait is between 1 and interval. Example: an interval of
                // 3600000 and a last sync 1000000 ms ago gives 2600000.
                scheduleRepeating(ctx, intent, interval, lastUpdateTime + interval - now);
            }
        } else {
            scheduleRepeating(ctx, intent, interval, interval);
        }
    }

    /**
     * Null or empty conditions do nothing, and names that are not recognised are skipped. The
     * settings are read again for each condition, so every branch schedules from current values.
     */
    public static void onSettingsChanged(Context ctx, String... conditions) {
        if ((null != conditions) && (0 != conditions.length)) {
            for (int i = 0; i < conditions.length; i++) {
                com.lanretro.enterprise.mobile.security.core.SettingsManager settingsManager = com.lanretro.enterprise.mobile.security.core.SettingsManager
                        .initialize(ctx);
                com.lanretro.enterprise.mobile.security.core.AgentStatus status = settingsManager
                        .getGlobalSettings();
                String condition = conditions[i];
                // A null element throws NullPointerException here.
                if (condition.equals("commandIntervalChanged")) {
                    cancelRemoteCommand(ctx);
                    scheduleRemoteCommand(ctx, status);
                } else if (condition.equals("policyIntervalChanged")) {
                    cancelPolicy(ctx);
                    schedulePolicy(ctx, status);
                } else if (condition.equals("inventoryIntervalChanged")) {
                    // Inventory and log upload share one interval, so a change to it resets both
                    // alarms.
                    cancelInventory(ctx);
                    cancelUploadLog(ctx);
                    scheduleInventory(ctx, status);
                    scheduleUploadLog(ctx, status);
                } else if (condition.equals("applicationLaunched")) {
                    // A launch cancels all five alarms and then rebuilds them.
                    cancelRemoteCommand(ctx);
                    cancelPolicy(ctx);
                    cancelInventory(ctx);
                    cancelUploadLog(ctx);
                    cancelOnAlarm(ctx);

                    scheduleRemoteCommand(ctx, status);
                    schedulePolicy(ctx, status);
                    scheduleInventory(ctx, status);
                    scheduleUploadLog(ctx, status);
                    // The on-alarm intent first fires 1 ms from now and then every 3600000 ms (one
                    // hour). Its alarm_type extra of 1 uses the extra name that AlarmThread reads.
                    Intent intent = new Intent(
                            "com.lanretro.enterprise.mobile.security.alarm.onalarm");
                    intent.putExtra("alarm_type", 1);
                    long interval = 3600 * 1000;
                    scheduleRepeating(ctx, intent, interval, 1);
                }
            }
        }
    }

    /**
     * Builds the same action as scheduleUploadLog so that the cancel matches the scheduled alarm.
     */
    private static void cancelUploadLog(Context ctx) {
        Intent intent = new Intent(
                "com.lanretro.enterprise.mobile.security.uploadlog");
        intent.putExtra("isFromSchedule", true);
        cancelAlarm(ctx, intent);
    }

    /**
     * Uses the inventory interval and the last inventory sync time, with the same first-run rules
     * as the other schedulers.
     */
    private static void scheduleInventory(Context ctx,
            com.lanretro.enterprise.mobile.security.core.AgentStatus status) {
        long interval = status.getInventoryInterval() * 1000L;
        long lastUpdateTime = status.getLastInventorySyncTime();
        long now = System.currentTimeMillis();
        Intent intent = new Intent(
                "com.lanretro.enterprise.mobile.security.inventory");
        intent.putExtra("isLocationPrepared", false);
        intent.putExtra("isFromSchedule", true);
        if (lastUpdateTime != -1) {
            // Example: an interval of 1800 s gives 1800000 ms. A last sync 2000000 ms ago is
            // overdue, so the first run comes after 1 ms. A last sync later than now also takes
            // this branch.
            if (now - lastUpdateTime >= interval || now <= lastUpdateTime) {
                scheduleRepeating(ctx, intent, interval, 1);
            } else {
                scheduleRepeating(ctx, intent, interval, lastUpdateTime + interval - now);
            }
        } else {
            scheduleRepeating(ctx, intent, interval, interval);
        }
    }

    /**
     * Mirrors the action in scheduleInventory so the cancel matches.
     */
    private static void cancelInventory(Context ctx) {
        Intent intent = new Intent(
                "com.lanretro.enterprise.mobile.security.inventory");
        intent.putExtra("isLocationPrepared", false);
        intent.putExtra("isFromSchedule", true);
        cancelAlarm(ctx, intent);
    }

    /**
     * Times policy checks from the policy check interval and the last policy sync time.
     */
    private static void schedulePolicy(Context ctx,
            com.lanretro.enterprise.mobile.security.core.AgentStatus status) {
        long interval = status.getPolicyCheckInterval() * 1000L;
        long lastUpdateTime = status.getLastPolicySyncTime();
        long now = System.currentTimeMillis();
        Intent intent = new Intent(
                "com.lanretro.enterprise.mobile.security.policy");
        intent.putExtra("isFromSchedule", true);
        if (lastUpdateTime != -1) {
            if (now - lastUpdateTime >= interval || now <= lastUpdateTime) {
                scheduleRepeating(ctx, intent, interval, 1);
            } else {
                scheduleRepeating(ctx, intent, interval, lastUpdateTime + interval - now);
            }
        } else {
            scheduleRepeating(ctx, intent, interval, interval);
        }
    }

    private static void cancelPolicy(Context ctx) {
        Intent intent = new Intent(
                "com.lanretro.enterprise.mobile.security.policy");
        intent.putExtra("isFromSchedule", true);
        cancelAlarm(ctx, intent);
    }

    /**
     * Times command checks from the action check interval and the last command sync time.
     */
    private static void scheduleRemoteCommand(Context ctx,
            com.lanretro.enterprise.mobile.security.core.AgentStatus status) {
        long interval = status.getActionCheckInterval() * 1000L;
        long lastUpdateTime = status.getLastCommandSyncTime();
        long now = System.currentTimeMillis();
        Intent intent = new Intent(
                "com.lanretro.enterprise.mobile.security.RemoteCommandService");
        intent.putExtra("isFromServer", true);
        intent.putExtra("isFromSchedule", true);
        if (lastUpdateTime != -1) {
            if (now - lastUpdateTime >= interval || now <= lastUpdateTime) {
                scheduleRepeating(ctx, intent, interval, 1);
            } else {
                scheduleRepeating(ctx, intent, interval, lastUpdateTime + interval - now);
            }
        } else {
            // Unlike the other alarms, with no command sync recorded (-1) this one fires after 1
            // ms instead of after a full interval.
            scheduleRepeating(ctx, intent, interval, 1);
        }
    }

    /**
     * Matches the on-alarm intent that onSettingsChanged schedules.
     */
    private static void cancelOnAlarm(Context ctx) {
        Intent intent = new Intent(
                "com.lanretro.enterprise.mobile.security.alarm.onalarm");
        intent.putExtra("alarm_type", 1);
        cancelAlarm(ctx, intent);
    }

    private static void cancelRemoteCommand(Context ctx) {
        Intent intent = new Intent(
                "com.lanretro.enterprise.mobile.security.RemoteCommandService");
        intent.putExtra("isFromServer", true);
        intent.putExtra("isFromSchedule", true);
        cancelAlarm(ctx, intent);
    }
}
