package com.lanretro.smrs.collector.power;

/**
 * Contains per sensor usage information for an app.
 */
public final class SensorUsage {
    
    /**
     * Power consumed.
     */
    public double power;
    
    /**
     * Time spent in active state.
     */
    public long time;
    
    /**
     * Type of sensor handle.
     */
    public int type;
}
