/*
 * Lazily builds a single CollectorDataProvider outside the framework, attaching the application
 * context and calling onCreate before returning it. It is synchronized, so concurrent first calls
 * create only one instance.
 */
package com.lanretro.smrs.collector.provider;

import android.content.Context;

public final class ProviderHolder {
    private static CollectorDataProvider instance = null;

    public static synchronized CollectorDataProvider getInstance(Context ctx) {
        if (ProviderHolder.instance == null)
        {
            ProviderHolder.instance = new CollectorDataProvider();
            ProviderHolder.instance.attachInfo(ctx.getApplicationContext(), null);
            ProviderHolder.instance.onCreate();
            return ProviderHolder.instance;
        } else
            return ProviderHolder.instance;
    }
}
