/*
 * Tracks call state for SMS anti-theft while the device is enrolled. A ringing phone on a locked
 * device asks ScreenController to act on request 4. The incoming-call flag is raised on ringing
 * and cleared on idle.
 */
package com.lanretro.enterprise.mobile.security.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.lanretro.enterprise.mobile.security.ScreenController;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.core.SmsAntiTheft;

/**
 * A broadcast receiver that monitors the phone status.
 */
public class PhoneStateChangedReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SettingsManager.getInstance().getGlobalSettings().getEnrollment()) {
            return;
        }
        
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        SmsAntiTheft smsAntiTheft = SettingsManager.getInstance().getSmsAntiTheft();
        // The state is read from TelephonyManager, not from the broadcast's extras.
        switch (telephonyManager.getCallState()) {
            case TelephonyManager.CALL_STATE_RINGING:
                if (smsAntiTheft.getLockStatus()) {
                    Intent i = new Intent();
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ScreenController.getInstance().onActivityResult(4, i);
                }
                // Off-hook leaves the flag untouched, so an answered call stays flagged until the
                // phone returns to idle.
                smsAntiTheft.setIncomingCall(true);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // do nothing
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                smsAntiTheft.setIncomingCall(false);
                break;
        }
    }

}
