package com.lanretro.starmobile.androidwrapper;

import java.util.HashMap;
import java.util.Map;

final class LoadResult {
    private ClassLoader classLoader;
    private Map telemetry;

    public LoadResult(ClassLoader classLoader, int i, int i2, long j) {
        this.classLoader = classLoader;
        this.telemetry = new HashMap(3);
        this.telemetry.put(1, Integer.valueOf(i));
        this.telemetry.put(2, Integer.valueOf(i2));
        this.telemetry.put(3, Long.valueOf(j));
    }

    public final ClassLoader getClassLoader() {
        return this.classLoader;
    }

    public final Map getTelemetry() {
        return this.telemetry;
    }
}
