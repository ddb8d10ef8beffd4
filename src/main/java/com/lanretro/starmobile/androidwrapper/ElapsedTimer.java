/*
 * Measures milliseconds of uptime since construction; elapsedMillis returns 0 unless the clock has
 * moved past the start time.
 */
package com.lanretro.starmobile.androidwrapper;

import android.os.SystemClock;

final class ElapsedTimer {
    private long startTime = SystemClock.uptimeMillis();

    public ElapsedTimer() {
    }

    public final long elapsedMillis() {
        long uptimeMillis = SystemClock.uptimeMillis();
        if (uptimeMillis > this.startTime) {
            return uptimeMillis - this.startTime;
        }
        return 0L;
    }
}
