/*
 * Creates the EngineManager singleton on its own named thread, passing the application context so
 * that no activity or service is held.
 */
package com.lanretro.enterprise.mobile.security.service;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.common.ContextThread;
import com.lanretro.enterprise.mobile.security.scan.EngineManager;

/**
 * Start-up work of an enrolled agent that is too slow for the service's onCreate: it installs and
 * loads the scan engine with its definitions.
 */
final class SmsInitThread extends ContextThread {

    SmsInitThread(Context context) {
        super(context);
        setName("SmsInitThread");
    }

    @Override
    public final void run() {
        // Called only for the side effects of getInstance; the returned manager is not kept.
        EngineManager.getInstance(context.getApplicationContext());
    }
}
