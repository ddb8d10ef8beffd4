/*
 * Starts the next step of an inventory request on whatever thread runs this task. It reads the
 * location flag from the DataSettings store that SettingsManager holds.
 */
package com.lanretro.enterprise.mobile.security.service;

import android.content.Context;
import android.content.Intent;

import com.lanretro.enterprise.mobile.security.core.DataSettings;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.network.NseSyncTask;
import com.lanretro.enterprise.mobile.security.remote.LocationTracker;

/**
 * Prepares an inventory request: the device is located first when the policy lets the location be
 * reported, and LocationTracker asks for the inventory again once it has a fix (or none). Without
 * location reporting the inventory is asked for again at once. A request that comes while an
 * inventory is being sent is dropped.
 */
final class InventoryRequestTask implements Runnable {

    private Context context;
    private boolean isFromSchedule;

    InventoryRequestTask(Context context, boolean isFromSchedule) {
        this.context = context;
        this.isFromSchedule = isFromSchedule;
    }

    @Override
    public final void run() {
        // Nothing is queued for later, so the dropped request is lost.
        if (NseSyncTask.isRunning()) {
            return;
        }
        // DataSettings has no getter on SettingsManager, so it is looked up by class name; this
        // needs SettingsManager.initialize to have run first.
        DataSettings dataSettings = (DataSettings) SettingsManager.getInstance().getModule(
                DataSettings.class.getName());
        if (dataSettings.getLocationReportingEnabled()) {
            LocationTracker.getInstance().startLocating();
        } else {
            Intent intent = new Intent("com.lanretro.enterprise.mobile.security.inventory");
            // The explicit package keeps the intent inside this app.
            intent.setPackage(context.getPackageName());
            // Set to true because this branch runs no location step; isFromSchedule passes through
            // unchanged.
            intent.putExtra("isLocationPrepared", true);
            intent.putExtra("isFromSchedule", isFromSchedule);
            context.startService(intent);
        }
    }
}
