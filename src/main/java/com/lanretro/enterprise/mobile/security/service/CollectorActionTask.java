/*
 * Passes a stored collector action code to CollectorAlarms.handleAction on whatever thread runs
 * this task; the short code is kept exactly as given to the constructor.
 */
package com.lanretro.enterprise.mobile.security.service;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.collector.CollectorAlarms;

/**
 * Hands the "args" value of a collector request to the collector's control.
 */
final class CollectorActionTask implements Runnable {

    private Context context;
    private short action;

    CollectorActionTask(Context context, short action) {
        this.context = context;
        this.action = action;
    }

    @Override
    public final void run() {
        CollectorAlarms.handleAction(context, action);
    }
}
