/*
 * Integer keys of the telemetry map that LoadResult fills for each class loader attempt.
 */
package com.lanretro.starmobile.androidwrapper;

public class EngineLoadTelemetryField {
    public static final int NUM_ABANDONED_THREADS = 2;
    public static final int NUM_HANGS = 1;
    public static final int TOTAL_LOAD_TIME = 3;
}
