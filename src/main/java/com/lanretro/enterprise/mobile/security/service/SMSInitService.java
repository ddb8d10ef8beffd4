package com.lanretro.enterprise.mobile.security.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.command.CommandScheduler;
import com.lanretro.enterprise.mobile.security.common.AlarmDispatcher;
import com.lanretro.enterprise.mobile.security.common.AlarmScheduler;
import com.lanretro.enterprise.mobile.security.common.AlarmThread;
import com.lanretro.enterprise.mobile.security.common.BackgroundRunner;
import com.lanretro.enterprise.mobile.security.common.StatusFlags;
import com.lanretro.enterprise.mobile.security.core.LiveUpdateStatus;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.receiver.BatteryReceiver;
import com.lanretro.enterprise.mobile.security.scan.ScanAlarm;
import com.lanretro.enterprise.mobile.security.scan.ScanManager;
import com.lanretro.enterprise.mobile.security.liveupdate.LiveUpdateTask;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.network.LogUploadTask;
import com.lanretro.enterprise.mobile.security.network.NseSyncTask;
import com.lanretro.enterprise.mobile.security.notification.SyncController;
import com.lanretro.enterprise.mobile.security.policy.PolicyUpdater;

public class SMSInitService extends Service {

    /**
     * Safe to call repeatedly. onCreate runs once per instance, and later calls only reach
     * onStartCommand.
     */
    public static void start(Context ctx) {
        Intent intent = new Intent(ctx, SMSInitService.class);
        ctx.startService(intent);
    }

    /**
     * onDestroy restarts the service while SMS is enabled, so this only keeps it stopped once SMS
     * has been disabled.
     */
    public static void stop(Context ctx) {
        Intent intent = new Intent(ctx, SMSInitService.class);
        ctx.stopService(intent);
        PolicyLog.logInfoMessage(ctx, 6, "System Stop!");
    }

    private Handler messageHandler = new MalwareScanHandler(this);

    private BatteryReceiver batteryReceiver;
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Update the first install time
        LiveUpdateStatus updateStatus = SettingsManager.getInstance().getUpdateSettings();
        // -1 means no install time has been recorded yet. The first start sets it, and later
        // starts leave it unchanged.
        if (-1L == updateStatus.getFirstInstallTime().longValue()) {
            updateStatus.setFirstInstallTime(Long.valueOf(System.currentTimeMillis()));
        }

        // when service restarts, load the scan items and set ScanManager to dirty
        ScanManager.getInstance().loadItems(getApplicationContext());
        ScanManager.getInstance().setDirty(true);
        
        // register alarm dispatcher
        Context context = getApplicationContext();
        LiveUpdateTask liveUpdateTask = new LiveUpdateTask(context);
        AlarmDispatcher.getInstance().register(liveUpdateTask);
        
        ScanAlarm scanAlarm = new ScanAlarm(context);
        AlarmDispatcher.getInstance().register(scanAlarm);
        
        StatusFlags.addFlag(SettingsManager.getInstance().getGlobalSettings().getIntegrityCode());
        
        AlarmScheduler.onSettingsChanged(getApplicationContext(), new String[] { "applicationLaunched" });
        
        batteryReceiver = new BatteryReceiver();
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        
		CommandScheduler.registerScreenReceiver(getApplicationContext());
        
        SyncController.getInstance().setStatusFlag(true);
        
        // Clear busy flags left set from before this start. Otherwise the isRunning and isUpdating
        // guards in onStartCommand would skip every later upload, inventory sync and policy
        // update.
        if(LogUploadTask.isRunning()) {
        	LogUploadTask.setRunning(false);
        }
        
        if(NseSyncTask.isRunning()) {
        	NseSyncTask.setRunning(false);
        }
        
        if(PolicyUpdater.isUpdating()) {
        	PolicyUpdater.setUpdating(false);
        }  
        
        SettingsManager.getInstance().getC2dmRegistration().applyConfig();
        
        // 启动时进行初始化
        context = getApplicationContext();
        if (SettingsManager.getInstance().getGlobalSettings().getEnrollment()) {
        	Thread thread = new SmsInitThread(context);
        	thread.start();
        }
    	PolicyLog.logInfo(this, 6, R.string.log_agent_start);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(batteryReceiver);
        // Restarting here keeps the service alive for as long as SMS is enabled.
        if (SettingsManager.getInstance().getGlobalSettings().getEnrollment()) {
        	start(this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it recreates a sticky service. That case is ignored
        // and the service stays sticky.
        if (intent == null) {
            return START_STICKY;
        }

        String action = intent.getAction();
        if (action == null) {
            return START_STICKY;
        }
        
        // Every branch returns START_STICKY, including unknown actions.
        if (action.equals("com.lanretro.enterprise.mobile.security.alarm.onalarm")) {
            AlarmThread alarmThread = new AlarmThread(this, intent);
            alarmThread.start();
        }else if(action.equals("com.lanretro.enterprise.mobile.security.malwarescan.scan")) {
        	Message msg = new Message();
        	msg.obj = intent;
        	msg.arg1 = 1;
        	// Scan requests with MST_ID 4 are delayed 5000 ms (5 s). Every other ID, including a
        	// missing one (0), is queued at once.
        	if(intent.getIntExtra("MST_ID", 0) == 4) {
        		messageHandler.sendMessageDelayed(msg, 5000);
			}else {
				messageHandler.sendMessage(msg);
			}	        
        } else if (action.equals("com.lanretro.enterprise.mobile.security.malwarescan.aur")) {
        	Message msg = new Message();
        	// This is rewritten as a plain scan request with MST_ID 6. None of the original
        	// intent's extras are carried over.
        	Intent scanIntent = new Intent("com.lanretro.enterprise.mobile.security.malwarescan.scan");
        	scanIntent.putExtra("MST_ID", 6);
        	msg.obj = scanIntent;
        	msg.arg1 = 1;
        	messageHandler.sendMessage(msg);
		} else if (action.equals("com.lanretro.enterprise.mobile.security.uploadlog")) {
            boolean isFromSchedule = intent.getBooleanExtra("isFromSchedule", false);
            if (isFromSchedule) {
                // A scheduled request records its time even when the upload is skipped because one
                // is already running.
                SettingsManager.getInstance().getGlobalSettings().setLastLogSyncTime(System.currentTimeMillis());
            }
            
            if(!LogUploadTask.isRunning()) {
            	// Only a request that did not come from the schedule passes true.
            	LogUploadTask logTask = new LogUploadTask(this, !isFromSchedule);
            	BackgroundRunner.runInBackground(logTask, "LogUploadHandler");
            }
        } else if (action.equals("com.lanretro.enterprise.mobile.security.inventory")) {
            boolean isFromSchedule = intent.getBooleanExtra("isFromSchedule", false);

            if (isFromSchedule) {
                SettingsManager.getInstance().getGlobalSettings().setLastInventorySyncTime(System.currentTimeMillis());
            }
            boolean isLocationPrepared = intent.getBooleanExtra("isLocationPrepared", false);
            // If the location is not prepared yet, or a sync is already running, the request goes
            // to InventoryRequestTask and no new sync is started.
            if(!isLocationPrepared || NseSyncTask.isRunning()) {
            	Thread thread = new Thread(new InventoryRequestTask(this, isFromSchedule), "RemoteLocator");
                thread.start();
            }else {
            	NseSyncTask nseSyncTask = new NseSyncTask(this, !isFromSchedule);
                BackgroundRunner.runInBackground(nseSyncTask, "InventoryHandler");
            }
        } else if (action.equals("com.lanretro.enterprise.mobile.security.liveupdate.doupdate")) {
            LiveUpdateTask liveUpdate = new LiveUpdateTask(this);
            BackgroundRunner.runInBackground(liveUpdate, "LiveUpdateHandler");
        } else if (action.equals("com.lanretro.enterprise.mobile.security.policy")) {
            boolean isFromSchedule = intent.getBooleanExtra("isFromSchedule", false);

            if (isFromSchedule) {
                SettingsManager.getInstance().getGlobalSettings().setLastPolicySyncTime(System.currentTimeMillis());
            }
            if (!PolicyUpdater.isUpdating()) {
                PolicyUpdater.startUpdate(this, !isFromSchedule);
            }
        } else if (action.equals("com.lanretro.enterprise.mobile.security.collector")) {
        	// The collector defaults to 0 when no "args" extra is sent.
        	short collectorAction = intent.getShortExtra("args", (short) 0);
        	Thread thread = new Thread(new CollectorActionTask(this, collectorAction), "CollectorWrapper");
            thread.start();
        } else if (action.equals("com.lanretro.enterprise.mobile.security.upgrade")) {
            Thread thread = new Thread(new UpgradeTask(this), "UpgradeTask");
            thread.start();
        }

        return START_STICKY;
    }

}
