package com.lanretro.smrs.collector.power;

import com.lanretro.smrs.util.UidProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * Hold app power information of a resource usage.
 */
public final class AppPower implements Comparable {
    
    /**
     * Resource usage entry for the application.
     */
    public UidProxy usage;
    
    /**
     * Total CPU time spent.
     */
    public long cpuTime;
    
    /**
     * Highest CPU power of a single process.
     */
    public double maxCpuPower;
    
    /**
     * Total foreground time spent.
     */
    public long wakeTime;
    
    /**
     * Entry of usage for components of the entry.
     */
    public Map entries;
    
    /**
     * Name of the process with the highest CPU power.
     */
    public String topKey = null;

    /**
     * Entry kind: an app (0) or a device component (negative).
     */
    public int kind;
    
    /**
     * GPS time spent.
     */
    public long gpsTime;
    
    /**
     * Per sensor usage.
     */
    public Map sensorUsages;
    
    /**
     * Total power consumed.
     */
    public double totalPower;

    /**
     * Device entries, whose usage is null, order before app entries; app entries order by
     * ascending UID.
     */
    @Override
    public final int compareTo(Object object) {
        AppPower other = (AppPower) object;
        return usage == null ? (other.usage == null ? 0 : -1) : other.usage == null ? 1
                : usage.getUid() - other.usage.getUid();
    }

    /**
     * entries and sensorUsages start empty, so they are never null, even for device entries.
     */
    public AppPower() {
        entries = new HashMap();
        sensorUsages = new HashMap();
    }

    /**
     * App entries use 0; device-wide entries use the negative kinds below.
     */
    public static final int KIND_APP = 0;
    public static final int KIND_RADIO_ACTIVE = -1;
    public static final int KIND_SCREEN = -2;
    public static final int KIND_WIFI = -3;
    public static final int KIND_BLUETOOTH = -4;
    public static final int KIND_BATTERY = -5;
    public static final int KIND_RADIO_MISC = -6;
}
