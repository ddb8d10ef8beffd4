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
 * Keeps the most accurate GPS fix and ends the locate request once one is within 12 metres.
 */
final class GpsListener implements LocationListener
{
    final LocationTracker tracker;

    GpsListener(LocationTracker tracker)
    {
        this.tracker = tracker;
    }

    @Override
    public final void onLocationChanged(Location location)
    {
        // A smaller getAccuracy() radius means a better fix; anything less accurate than the one
        // held is ignored.
        if(tracker.gpsLocation == null || location.getAccuracy() < tracker.gpsLocation.getAccuracy()) {
            tracker.gpsLocation = location;
            if(tracker.gpsLocation.getAccuracy() <= 12D) {
                Context context = tracker.getContext();
                // This intent matches the one in startLocating, so cancel removes the pending
                // 60-second timeout.
                Intent intent = new Intent(context.getApplicationContext(), RemoteLocateAlarm.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
                ((AlarmManager)context.getApplicationContext().getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
                // Updates are stopped before saving, so no further fix can overwrite the saved
                // one.
                tracker.stopUpdates(tracker.getContext());
                tracker.saveLocation(tracker.gpsLocation);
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
