/*
 * Calls CommandValidator.prepare once to build the shared HTTP client before the first request;
 * the context argument is not kept.
 */
package com.lanretro.enterprise.mobile.security.service;

import android.content.Context;

import com.lanretro.enterprise.mobile.security.network.CommandValidator;

/**
 * Builds the shared HTTP client at application start, off the main thread.
 */
final class LauncherTask implements Runnable {

    LauncherTask(Context context) {
    }

    @Override
    public final void run() {
        CommandValidator.getInstance().prepare();
    }
}
