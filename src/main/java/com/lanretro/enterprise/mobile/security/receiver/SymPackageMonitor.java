/*
 * Watches package installs and removals while the device is enrolled. An install asks
 * SMSInitService to scan the new package and passes its PackageInfo. A removal drops the package's
 * item from ScanManager, broadcasts that scan results changed, and sets the sync state by whether
 * visible results remain. Errors inside that handling are logged rather than thrown.
 */
package com.lanretro.enterprise.mobile.security.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.notification.SyncController;
import com.lanretro.enterprise.mobile.security.scan.ScanFacade;
import com.lanretro.enterprise.mobile.security.scan.ScanItem;
import com.lanretro.enterprise.mobile.security.scan.ScanManager;
import com.lanretro.enterprise.mobile.security.service.SMSInitService;
import com.lanretro.enterprise.mobile.security.util.CrashLogger;

public class SymPackageMonitor extends BroadcastReceiver
{

    public SymPackageMonitor()
    {
    }

    @Override
    public void onReceive(Context ctxt, Intent intent)
    {
        if(!SettingsManager.getInstance().getGlobalSettings().getEnrollment())
            return;
        String packageName;
        String action;
        // The data must look like package:name; anything else returns here, and the assert only
        // fires when assertions are enabled.
        if(!intent.getDataString().startsWith("package:"))
        {
            assert false;
            return;
        }
        // For example, package:com.example.app yields com.example.app.
        packageName = intent.getDataString().substring("package:".length());
        action = intent.getAction();
        try
        {
            if(action.equals("android.intent.action.PACKAGE_ADDED"))
            {
                // Throws NameNotFoundException if the package is already gone, which the catch
                // below logs.
                PackageInfo packageinfo = ctxt.getPackageManager().getPackageInfo(packageName, 0);
                
                Intent scanIntent = new Intent("com.lanretro.enterprise.mobile.security.malwarescan.scan");
                scanIntent.putExtra("scan_type", 1);
                scanIntent.putExtra("scan_packge_info", packageinfo);
                scanIntent.putExtra("MST_ID", 2);
                scanIntent.setClass(ctxt, SMSInitService.class);
                ctxt.startService(scanIntent);
            } else if(action.equals("android.intent.action.PACKAGE_REMOVED"))
            {
                // The item to remove is built from the package name with type 1.
                ScanItem scanitem = new ScanItem();
                scanitem.setName(packageName);
                scanitem.type = 1;

                ScanManager.getInstance().removeItem(ctxt, scanitem);
                Intent changedIntent = new Intent();
                changedIntent.setAction("com.lanretro.enterprise.mobile.security.scan_result_changed");
                ctxt.sendBroadcast(changedIntent);
                ScanFacade.getInstance();
                // State 3,3 is applied while visible results remain; otherwise only status 3 is
                // set.
                if(ScanFacade.countVisible(ctxt) > 0)
                    SyncController.getInstance().applyState(3, 3, null);
                else
                    SyncController.getInstance().setStatus(3);
            }
        }
        catch(Exception exception)
        {
            // Any exception in either branch is printed and sent to CrashLogger, so failures there
            // don't escape onReceive.
            exception.printStackTrace();
            CrashLogger.logException(exception);
        }
    }
}
