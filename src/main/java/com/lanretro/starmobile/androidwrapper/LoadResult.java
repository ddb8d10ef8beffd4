/*
 * Holds the class loader from one load attempt together with its telemetry map.
 */
package com.lanretro.starmobile.androidwrapper;

import java.util.HashMap;
import java.util.Map;

final class LoadResult {
    private ClassLoader classLoader;
    private Map telemetry;

    /**
     * Stores hangs and abandonedThreads as Integer and loadTimeMillis as Long under the
     * EngineLoadTelemetryField keys 1, 2 and 3, so readers must cast accordingly.
     */
    public LoadResult(ClassLoader classLoader, int hangs, int abandonedThreads, long loadTimeMillis) {
        this.classLoader = classLoader;
        this.telemetry = new HashMap(3);
        this.telemetry.put(EngineLoadTelemetryField.NUM_HANGS, Integer.valueOf(hangs));
        this.telemetry.put(EngineLoadTelemetryField.NUM_ABANDONED_THREADS, Integer.valueOf(abandonedThreads));
        this.telemetry.put(EngineLoadTelemetryField.TOTAL_LOAD_TIME, Long.valueOf(loadTimeMillis));
    }

    public final ClassLoader getClassLoader() {
        return this.classLoader;
    }

    public final Map getTelemetry() {
        return this.telemetry;
    }
}
