/*
 * Decides from the stored anti-theft and command settings whether to wipe, lock or start the
 * remote command service, and starts that service with the intent extras that runCommands reads.
 * Wiping takes precedence and skips all command handling. A single shared receiver for screen-on
 * broadcasts calls notifyDevice while the lock status is set.
 */
package com.lanretro.enterprise.mobile.security.command;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lanretro.enterprise.mobile.security.ScreenController;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.core.SmsAntiTheft;
import com.lanretro.enterprise.mobile.security.core.SmsCommand;
import com.lanretro.enterprise.mobile.security.remote.DataWiper;
import com.lanretro.enterprise.mobile.security.remote.DeviceAdminManager;
import com.lanretro.enterprise.mobile.security.service.RemoteCommandService;

/**
 * The scheduler of commands
 * 
 */
public final class CommandScheduler {

    /**
     * One static instance, so every registration hands the same receiver object to the context.
     */
    private static BroadcastReceiver receiver = new ScreenOnReceiver();

    /**
     * Dispatch the received command to the related target, such as lock and
     * wipe
     * 
     * @param context
     *            the context of the application.
     */
    public static void dispatchPending(final Context context) {

        SmsAntiTheft smsSetting = SettingsManager.getInstance().getSmsAntiTheft();
        // When wipe is enabled, lock handling and command processing are skipped entirely.
        if (smsSetting.getWipeEnabled()) {
            String password = smsSetting.getLockPassword();
            DataWiper.getInstance().wipe(context, password);
        } else {
            if (smsSetting.getLockStatus()) {
                DeviceAdminManager adminManager = new DeviceAdminManager(context);
                // The stored lock password is applied first, and notifyDevice runs only once the
                // device then reports itself locked.
                adminManager.resetPassword(smsSetting.getLockPassword());
                if (adminManager.isLocked())
                {
                    notifyDevice(context);
                }
            }
            SmsCommand reportSetting = SettingsManager.getInstance().getSmsCommand();
            // An unfinished run resumes from the local command file (isFromServer false).
            // Otherwise a pending new-command flag starts a fresh fetch from the server.
            if (reportSetting.getIsProcessing()) {
                Intent commandIntent = new Intent(context, RemoteCommandService.class);
                commandIntent.putExtra("isFromServer", false);
                context.startService(commandIntent);
            } else if (reportSetting.getHasNewCommand()) {
                startRemoteCommandService(context, false);
            }
        }
    }

    /**
     * Always asks for a server fetch and passes isSchedule through as the isFromSchedule extra.
     */
    public static void startRemoteCommandService(Context context, boolean isSchedule) {
        Intent commandIntent = new Intent(context, RemoteCommandService.class);
        commandIntent.putExtra("isFromServer", true);
        commandIntent.putExtra("isFromSchedule", isSchedule);
        context.startService(commandIntent);
    }

    /**
     * Screen-on broadcasts reach only receivers registered at runtime, which is why this is done
     * through the context and not declared statically.
     */
    public static void registerScreenReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(receiver, filter);
    }

    // lock the screen if need
    static void notifyDevice(Context context)
    {
        // The lock state is checked here again because ScreenOnReceiver calls this method
        // directly, without the check made in dispatchPending.
        DeviceAdminManager adminManager = new DeviceAdminManager(context);
        if (adminManager.isLocked()) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ScreenController screenController = ScreenController.getInstance();
            screenController.onActivityResult(4, intent);
        }
    }
}
