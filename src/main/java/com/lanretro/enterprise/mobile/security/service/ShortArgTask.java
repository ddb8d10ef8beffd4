package com.lanretro.enterprise.mobile.security.service;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.collector.CollectorAlarms;

/**
 * Hands the "args" value of a collector request to the collector's control.
 */
final class ShortArgTask implements Runnable {

    private Context context;
    private short arg;

    ShortArgTask(Context context, short arg) {
        this.context = context;
        this.arg = arg;
    }

    @Override
    public final void run() {
        CollectorAlarms.handleAction(context, arg);
    }
}
