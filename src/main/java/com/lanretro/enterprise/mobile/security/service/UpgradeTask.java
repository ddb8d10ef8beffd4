/*
 * Starts the upgrade through the UpgradeManager singleton on whatever thread runs this task,
 * passing the application context so that the manager holds no component.
 */
package com.lanretro.enterprise.mobile.security.service;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.upgrade.UpgradeManager;

/**
 * Runs an upgrade request: download and check of a newer agent version.
 */
final class UpgradeTask implements Runnable {

    private Context context;

    UpgradeTask(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        UpgradeManager.getInstance(context.getApplicationContext()).startUpgrade();
    }
}
