/*
 * Reverses enrollment on a background thread. It unloads definitions, resets the stored
 * identifiers and flags, stops settings, the collector, scanning, alarms, web protection and SMS
 * init, resets sync, removes the device admin, starts a final log upload, and reports a result to
 * the screen controller when the app is in front. Unenroller's running flag keeps a second run
 * from overlapping: a run that finds the flag already set does nothing.
 */
package com.lanretro.enterprise.mobile.security.unenroll;

import android.content.Context;
import android.content.Intent;

import com.lanretro.enterprise.mobile.security.ScreenController;
import com.lanretro.enterprise.mobile.security.collector.CollectorAlarms;
import com.lanretro.enterprise.mobile.security.common.AlarmScheduler;
import com.lanretro.enterprise.mobile.security.common.BackgroundRunner;
import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.common.StatusFlags;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.definitions.DefinitionLoader;
import com.lanretro.enterprise.mobile.security.liveupdate.LiveUpdateController;
import com.lanretro.enterprise.mobile.security.network.LogUploadTask;
import com.lanretro.enterprise.mobile.security.notification.SyncController;
import com.lanretro.enterprise.mobile.security.protection.WebProtectionHandler;
import com.lanretro.enterprise.mobile.security.remote.DeviceAdminManager;
import com.lanretro.enterprise.mobile.security.scan.ScanManager;
import com.lanretro.enterprise.mobile.security.service.SMSInitService;

/**
 * This class performs all the required unenrollment tasks.
 */
final class UnenrollRunnable implements Runnable
{
  /**
   * This is the run method for the Thread.
   */
  @Override
  public final void run()
  {
    // setRunning returns the previous value, so false means no other run was active and this run
    // now holds the flag.
    if (!Unenroller.setRunning(true)) {

      try {
        if (SettingsManager.getInstance().getGlobalSettings().getEnrollment()) {
          //unenroll steps
          final Context context = CommonUtils.getAppContext();

          // Definitions are unloaded only while the list is enabled, and the list is then disabled
          // either way.
          if (SettingsManager.getInstance().getBlackWhiteList().getEnabled()) {
            DefinitionLoader.unloadDefinitions(context);
          }

          SettingsManager.getInstance().getBlackWhiteList().setEnabled(false);

          // The stored serial number and guid are overwritten with these fixed values.
          CommonUtils.saveSerialNumber("00000000000000000000000000");
          CommonUtils.saveGuid("0DB86EE8-147C-2B9-AD0A-D3CB0995CC91");
          StatusFlags.clearFlags();

          SettingsManager.getInstance().stop();
          Intent launchCollector = new Intent("com.lanretro.enterprise.mobile.security.collector");
          launchCollector.setPackage(context.getPackageName());
          // setPackage limits the stop request to this app's own collector service.
          launchCollector.putExtra("args", CollectorAlarms.COLLECTOR_ARG_STOP);
          context.startService(launchCollector);
          ScanManager.getInstance().setScanning(false);
          ScanManager.getInstance().setFirstRun(true);

          AlarmScheduler.cancelAll(context);

          LiveUpdateController.getInstance().setPending(true);
          WebProtectionHandler.getInstance().setProtectionEnabled(false, "user_trigger_anti_phishing");
          
          //stop sms-init service
          SMSInitService.stop(context);
          SyncController.getInstance().resetState();
          DeviceAdminManager dpm = new DeviceAdminManager(context);
          dpm.removeAdmin();
          LogUploadTask logUpload = new LogUploadTask(context, true);
          BackgroundRunner.runInBackground(logUpload, "LogUploadHandler");
          // Only when this app is in front is the screen controller given the result, with a
          // new-task intent.
          if (CommonUtils.isForegroundAppSelf())
          {
          	Intent launchIntent= new Intent();
          	launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              ScreenController.getInstance().onActivityResult(3, launchIntent);
          }
        }
      } finally {
        // Reached only by the run that took the flag, so a skipped run never clears another run's
        // flag.
        Unenroller.setRunning(false);
      } 
    }
  }
}
