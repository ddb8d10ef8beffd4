package com.lanretro.enterprise.mobile.security.remote;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.lanretro.enterprise.mobile.security.common.CommonUtils;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.core.SmsAntiTheft;
import com.lanretro.enterprise.mobile.security.log.PolicyLog;
import com.lanretro.enterprise.mobile.security.receiver.alarm.RemoteLocateAlarm;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Singleton that runs one locate request at a time and stores the result as latitude and longitude
 * strings.
 */
public final class LocationTracker
{
    private LocationManager locationManager;
    private Location bestLastLocation;
    private boolean locating = false;
    private LocationListener gpsListener = new GpsListener(this);
    private LocationListener networkListener = new NetworkListener(this);
    Location gpsLocation;
    Location networkLocation;
    private Context context;
    private static LocationTracker instance;

    private LocationTracker()
    {

    }

    // Returns the location with the newest fix time; on a tie the earlier list entry wins
    private static Location pickNewest(List locs)
    {
        Location chosen;
        Location loc = null;

        // loc holds the winner so far and is updated after each candidate. An empty list gives
        // null.
        for(Iterator iterator = locs.iterator(); iterator.hasNext(); loc = chosen) {
            Location candidate = (Location)iterator.next();
            if(loc == null) {
                chosen = candidate;
            } else if((new Date(loc.getTime())).compareTo(new Date(candidate.getTime())) >= 0) {
                chosen = loc;
            } else {
                chosen = candidate;
            }
        }

        return loc;
    }

    public static LocationTracker getInstance()
    {
        if(instance == null) {
            instance = new LocationTracker();
        }

        return instance;
    }

    public static String[] getStoredCoordinates()
    {
        SmsAntiTheft settings = SettingsManager.getInstance().getSmsAntiTheft();
        return new String[]{settings.getLocationLatitude(), settings.getLocationLongitude()};
    }

    /**
     * A missing cursor or a missing row counts as no providers, so locating ends at once.
     */
    private boolean noProvidersAllowed()
    {
        Uri providersUri = Settings.Secure.getUriFor("location_providers_allowed");
        ContentResolver resolver = this.getContext().getContentResolver();
        Cursor cursor = null;

        boolean empty;
        try {
            cursor = resolver.query(providersUri, null, null, null, null);
            if(cursor == null) {
                return true;
            }

            cursor.requery();
            if(!cursor.moveToFirst()) {
                return true;
            }

            String providers = cursor.getString(cursor.getColumnIndex("value"));
            empty = TextUtils.isEmpty(providers);
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        }

        return empty;
    }

    /**
     * The LocationManager is fetched lazily because this can run before startLocating has set it.
     */
    public final void stopUpdates(Context appContext)
    {
        if(this.locationManager == null) {
            this.locationManager = (LocationManager)appContext.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }

        if(this.gpsListener != null) {
            // Removing both listeners ends the request even when only one provider produced the
            // fix.
            this.locationManager.removeUpdates(this.gpsListener);
        }

        if(this.networkListener != null) {
            this.locationManager.removeUpdates(this.networkListener);
        }

    }

    /**
     * A null location leaves the stored coordinates unchanged, but still ends the request.
     */
    public final void saveLocation(Location location)
    {
        SmsAntiTheft settings = SettingsManager.getInstance().getSmsAntiTheft();
        if(location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            // Locale.ENGLISH gives '.' as the decimal separator whatever the device locale. For
            // example, -0.1275 is stored as "-0.1275".
            NumberFormat format = NumberFormat.getInstance(Locale.ENGLISH);
            format.setMaximumFractionDigits(15);
            String latitudeText = format.format(latitude);
            String longitudeText = format.format(longitude);
            settings.setLocationLatitude(latitudeText);
            settings.setLocationLongitude(longitudeText);
        }

        settings.setLocationEnabled(false);
        // Clearing this flag lets the next startLocating begin a new request.
        this.locating = false;
        if(SettingsManager.getInstance().getGlobalSettings().getEnrollment()) {
            // The inventory service is told the location step has finished, whether or not a fix
            // was saved.
            Intent intent = new Intent("com.lanretro.enterprise.mobile.security.inventory");
            intent.setPackage(this.getContext().getPackageName());
            intent.putExtra("isLocationPrepared", true);
            this.getContext().startService(intent);
        }

    }

    public final void startLocating()
    {
        if(this.locationManager == null) {
            this.locationManager = (LocationManager)this.getContext().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }

        // A request already in progress is not restarted.
        if(!this.locating) {
            this.locating = true;
            SmsAntiTheft settings = SettingsManager.getInstance().getSmsAntiTheft();
            settings.setLocationEnabled(true);
            // Coordinates are cleared first, so a request that ends without a fix leaves empty
            // strings, not the previous position.
            settings.setLocationLatitude("");
            settings.setLocationLongitude("");
            if(this.noProvidersAllowed()) {
                this.saveLocation(null);
            } else {
                this.bestLastLocation = null;
                this.gpsLocation = null;
                this.networkLocation = null;
                Context appContext = this.getContext();
                if(this.locationManager == null) {
                    this.locationManager = (LocationManager)appContext.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                }

                ArrayList lastKnownLocations = new ArrayList();
                // Last known fixes from all enabled providers are collected as a fallback for
                // useBestLocation.
                Iterator providers = this.locationManager.getProviders(true).iterator();

                while(providers.hasNext()) {
                    String provider = (String)providers.next();
                    Location lastKnown = this.locationManager.getLastKnownLocation(provider);
                    if(lastKnown != null) {
                        lastKnownLocations.add(lastKnown);
                    }
                }

                Location lastLocation;
                if(lastKnownLocations.size() == 1) {
                    lastLocation = (Location)lastKnownLocations.get(0);
                } else if(lastKnownLocations.size() > 1) {
                    lastLocation = pickNewest(lastKnownLocations);
                } else {
                    lastLocation = null;
                }

                this.bestLastLocation = lastLocation;
                boolean gpsEnabled = false;

                // A provider whose check throws is treated as disabled.
                try {
                    gpsEnabled = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (Exception e) {
                    PolicyLog.logDebugError("GPS_PROVIDER is not enabled!", e);
                }

                boolean networkEnabled = false;

                try {
                    networkEnabled = this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                } catch (Exception e) {
                    PolicyLog.logDebugError("NETWORK_PROVIDER is not enabled!", e);
                }

                if(gpsEnabled || networkEnabled) {
                    // Time out the locate request after 60 seconds
                    Intent alarmIntent = new Intent(this.getContext(), RemoteLocateAlarm.class);
                    // Request code 0 and this intent must match the PendingIntent the listeners
                    // build, or their cancel will not find this alarm.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(this.getContext(), 0, alarmIntent, 0);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    calendar.add(Calendar.SECOND, 60);
                    ((AlarmManager)this.getContext().getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                    if(gpsEnabled) {
                        // Zero minimum time and distance deliver every fix, so a listener can stop
                        // as soon as one is accurate enough.
                        this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, this.gpsListener, this.getContext().getMainLooper());
                    }

                    if(networkEnabled) {
                        this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, this.networkListener, this.getContext().getMainLooper());
                    }
                } else {
                    this.saveLocation(null);
                }
            }
        }

    }

    /**
     * Prefers a live GPS fix, then a live network fix, then the newest last known fix; with none,
     * the request ends without coordinates.
     */
    public final void useBestLocation()
    {
        if(this.gpsLocation != null) {
            this.saveLocation(this.gpsLocation);
        } else if(this.networkLocation != null) {
            this.saveLocation(this.networkLocation);
        } else if(this.bestLastLocation != null) {
            this.saveLocation(this.bestLastLocation);
        } else {
            this.saveLocation(null);
        }

    }

    public final Context getContext()
    {
        if(this.context == null) {
            this.context = CommonUtils.getAppContext();
        }

        return this.context;
    }
}
