package com.lanretro.enterprise.mobile.security.receiver.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanretro.enterprise.mobile.security.remote.LocationTracker;

/**
 * 定时定位接收
 */
public class RemoteLocateAlarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Order matters: tracking is stopped before the best location is used, so no further
        // updates come in once the choice is made.
        LocationTracker.getInstance().stopUpdates(context);
        LocationTracker.getInstance().useBestLocation();
    }
}
