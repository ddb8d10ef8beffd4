package com.lanretro.enterprise.mobile.security.service;

import android.app.Application;

import com.lanretro.enterprise.mobile.security.ScreenController;
import com.lanretro.enterprise.mobile.security.command.CommandScheduler;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.notification.StatusDispatcher;
import com.lanretro.enterprise.mobile.security.ui.ActivityRouter;
import com.lanretro.enterprise.mobile.security.ui.notification.UiStateListener;
import com.lanretro.enterprise.mobile.security.util.CrashLogger;

public class ApplicationLauncher extends Application {
    static {
        // 在程序启动的最早时机设置未捕获异常处理器
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogger());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // The app context is stored first, ahead of every other initialiser that runs below.
        CommonUtils.setAppContext(getApplicationContext());

        // Must run before any SettingsManager.getInstance() call, including the SMS check below
        // and the service it starts.
        SettingsManager.initialize(getApplicationContext());
       
        ActivityRouter activityRouter = new ActivityRouter(getApplicationContext());
        ScreenController.getInstance().setListener(activityRouter);

        UiStateListener uiListener = new UiStateListener(getApplicationContext());
        StatusDispatcher.getInstance().setListener(uiListener);
        
        // The service and pending commands start only when SMS is enabled. Otherwise nothing on
        // this path starts them.
        if (SettingsManager.getInstance().getGlobalSettings().getEnrollment()) {
        	SMSInitService.start(this);
            CommandScheduler.dispatchPending(this);        	
        }
        
        // Runs on its own named thread so that onCreate does not block the main thread.
        Thread thread = new Thread(new LauncherTask(this), "HttpClientInit");
        thread.start();
    }
}
