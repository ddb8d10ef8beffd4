/*
 * Receives the package-size callback and passes the result to the thread waiting in
 * CollectorUtil.queryPackageSizes through a one-count latch.
 */
package com.lanretro.smrs.collector.apps;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

final class PackageSizeObserver extends IPackageStatsObserver.Stub {
    /**
     * These fields are written by whichever path releases the latch, and the shown caller reads
     * them after await returns.
     */
    boolean succeeded;
    PackageStats stats;
    private CountDownLatch latch;

    /**
     * The latch is stored before the reflective call so that the callback can release it. If the
     * call throws, the failure is recorded and the latch is released here, so the waiter is not
     * left blocked.
     */
    public final void requestPackageSize(PackageManager pm, String packageName, CountDownLatch latch) {
        this.latch = latch;
        try {
            // hidden API, reached through reflection
            Class clazz = pm.getClass();
            Method pkgMethod = clazz.getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
            pkgMethod.invoke(pm, packageName, this);
        } catch (Throwable e) {
            Log.e("Smrs", "get package size fail", e);
            succeeded = false;
            latch.countDown();
        }
    }

    @Override
    public final void onGetStatsCompleted(PackageStats packageStats, boolean success) {
        succeeded = success;
        stats = packageStats;
        latch.countDown();
    }
}
