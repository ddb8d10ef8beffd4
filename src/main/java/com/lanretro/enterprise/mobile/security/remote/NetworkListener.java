package com.lanretro.enterprise.mobile.security.remote;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.lanretro.enterprise.mobile.security.receiver.alarm.RemoteLocateAlarm;

/**
 * Same rules as GpsListener, applied to network-provider fixes held in networkLocation.
 */
final class NetworkListener implements LocationListener
{

    final LocationTracker tracker;

    NetworkListener(LocationTracker tracker)
    {
        this.tracker = tracker;
    }

    @Override
    public final void onLocationChanged(Location location)
    {
        // Only a fix with a smaller accuracy radius than the one held replaces it.
        if(tracker.networkLocation == null || location.getAccuracy() < tracker.networkLocation.getAccuracy()) {
            tracker.networkLocation = location;
            // At 12 metres or better the request ends. Otherwise the timeout alarm later chooses
            // among the fixes collected.
            if(tracker.networkLocation.getAccuracy() <= 12D) {
                Context context = tracker.getContext();
                Intent intent = new Intent(context.getApplicationContext(), RemoteLocateAlarm.class);
                // Must match the timeout PendingIntent from startLocating for the cancel to take
                // effect.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
                ((AlarmManager)context.getApplicationContext().getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
                tracker.stopUpdates(tracker.getContext());
                tracker.saveLocation(tracker.networkLocation);
            }
        }
    }

    @Override
    public final void onProviderDisabled(String provider)
    {
    }

    @Override
    public final void onProviderEnabled(String provider)
    {
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras)
    {
    }
}
