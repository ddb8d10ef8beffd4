/*
 * Fetches pending remote commands either from the server gateway or from the locally saved command
 * file, parses them into a CommandList and runs them in order. A persistent cursor in the
 * SmsCommand settings records how many commands have already run, so a run resumed from the local
 * file continues after the last finished command instead of repeating it. The processing flag
 * stays set while commands execute. It is cleared, together with the cursor and the local file,
 * once the list is done or the cursor is not valid.
 */
package com.lanretro.enterprise.mobile.security.command;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.command2.Command;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.common.DeviceIdCipher;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.core.SmsCommand;
import com.lanretro.enterprise.mobile.security.unenroll.Unenroller;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.network.CommandValidator;
import com.lanretro.enterprise.mobile.security.network.GatewayApi;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Loader of commands
 * 
 */
public final class CommandLoader {

    /**
     * Loads the pending commands from server or local file depending on the
     * given flag and executes them
     * 
     * @param context
     *            The context of the application.
     * @param isFromServer
     *            Whether the commands are loaded from the server.
     * @param isFromSchedule
     *            Whether the run was triggered by a schedule.
     */
    public static void runCommands(Context context, boolean isFromServer, boolean isFromSchedule) {
        // The account key is read before the stream is opened, so the run is dropped if the
        // current account key no longer matches it afterwards.
        String enroller = CommonUtils.getAccountKey();
        InputStream pending = null;

        if (isFromServer) {
            pending = openPendingCommands(context);
        } else {
            pending = CommandXmlHandler.openCommandStream(context);
        }

        if ((pending == null) || !CommonUtils.isCurrentAccountKey(enroller)) {
            return;
        }

        // For server commands the parser also writes the response to the local command file, which
        // is what lets an interrupted run resume from the stored cursor.
        CommandList cmds = CommandXmlHandler.parseCommands(context, pending, isFromServer);
        if ((cmds == null) || (cmds.getSize() == 0)) {
            return;
        }
        CommandScheduler.startRemoteCommandService(context, isFromSchedule);

        SmsCommand reportSettings = SettingsManager.getInstance().getSmsCommand();
        reportSettings.setIsProcessing(true);

        // Server runs always start at the first command, while local runs resume. A stored cursor
        // of 2 skips commands 0 and 1, which already ran.
        int cursor = 0;
        if (!isFromServer) {
            cursor = reportSettings.getCursor();
        }

        // A cursor outside 0..size-1 leaves nothing valid to resume, so the file, cursor and flag
        // are reset without running any command.
        if (cursor < 0 || cursor >= cmds.getSize()) {
            CommandXmlHandler.deleteCommandFile(context);
            reportSettings.setCursor(0);
            reportSettings.setIsProcessing(false);
            return;
        }

        for (int i = cursor; i < cmds.getSize(); i++) {
            Command cmd = cmds.getCommand(i);
            cmd.execute(context);
            // The cursor moves forward after each command. If execution stops partway, the next
            // local run starts at the command after the last finished one.
            reportSettings.setCursor(i + 1);
        }

        //All commands are executed
        CommandXmlHandler.deleteCommandFile(context);
        reportSettings.setCursor(0);
        reportSettings.setIsProcessing(false);

    }

    /**
     * Returns a stream over the server reply only when it is a pending-command reply, and then
     * also records the communication time. A no-command reply unenrolls the device, and any other
     * reply gives null; both stop runCommands.
     */
    private static InputStream openPendingCommands(Context context) {
        String pendingCommands = GatewayApi.getPendingCommands();
        if (CommandValidator.isPendingCommand(pendingCommands)) {
            SettingsManager.getInstance().getGlobalSettings()
                    .setLastCommTime(System.currentTimeMillis());
        } else if (CommandValidator.isNoCommand(pendingCommands)) {
        	Unenroller.unenroll();
            return null;
        } else {
            return null;
        }

        try {
            // The reply is logged only after passing through DeviceIdCipher.encrypt, and the bytes
            // are taken as UTF-8 to match the parser's reader.
            PolicyLog.logDebug(DeviceIdCipher.getInstance().encrypt(context,
                    "command", pendingCommands));
            return new ByteArrayInputStream(pendingCommands.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            PolicyLog.logDebug("Failed to get Pending commands");
        }

        return null;
    }
}
