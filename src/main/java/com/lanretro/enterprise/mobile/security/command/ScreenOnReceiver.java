/*
 * Handles screen-on broadcasts registered by CommandScheduler and, while the anti-theft lock
 * status is set, passes the context to CommandScheduler.notifyDevice.
 */
package com.lanretro.enterprise.mobile.security.command;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanretro.enterprise.mobile.security.core.SettingsManager;

/**
 * Broadcast receiver of screen on
 * 
 */
final class ScreenOnReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if(SettingsManager.getInstance().getSmsAntiTheft().getLockStatus())
            CommandScheduler.notifyDevice(context);
    }
}
