/*
 * While the device is enrolled, starts a malware scan when external media is mounted and resets
 * the sync status when it is unmounted.
 */
package com.lanretro.enterprise.mobile.security.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.notification.SyncController;

/**
 * This is used to tracking the SDCARD insert/eject events and reflecting the scan results.
 */
public class SDCardReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SettingsManager.getInstance().getGlobalSettings().getEnrollment()) {
            return;
        }
        
        // Intent and action are both checked for null before comparing, so a bare broadcast or any
        // other action does nothing.
        if (null != intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    CommonUtils.startMalwareScan(context, 4);                                        
                } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                    SyncController.getInstance().setStatus(0);
                }
            }
        }
    }
}
