package com.lanretro.enterprise.mobile.security.service;

import android.app.IntentService;
import android.content.Intent;

import com.lanretro.enterprise.mobile.security.command.CommandLoader;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;

public class RemoteCommandService extends IntentService {


    public RemoteCommandService() {
        super("RemoteCommandService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The running flag stays true for the service's lifetime. IntentService handles intents
        // one at a time and is destroyed once its queue is empty, which clears the flag.
        SettingsManager.getInstance().getSmsCommand().setIsProcessing(Boolean.valueOf(true));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SettingsManager.getInstance().getSmsCommand().setIsProcessing(Boolean.valueOf(false));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra counts as a server request, not a scheduled one.
        boolean isFromServer = intent.getBooleanExtra("isFromServer", true);
        boolean isFromSchedule = intent.getBooleanExtra("isFromSchedule", false);
        if (isFromSchedule) {
            SettingsManager.getInstance().getGlobalSettings().setLastCommandSyncTime(System.currentTimeMillis());
        }
        CommandLoader.runCommands(this, isFromServer, isFromSchedule);
    }
}
