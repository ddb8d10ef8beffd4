package com.lanretro.smrs.collector.power;

import com.lanretro.smrs.util.ProcProxy;

/**
 * Contains power information for each process of the application.
 */
public final class ComponentUsage {

    /**
     * Power consumption for this object.
     */
    public double power;
    
    /**
     * Process stats entry.
     */
    public ProcProxy usage;
    
    /**
     * Time spent at each CPU speed step.
     */
    public long[] cpuTimes;
    
    /**
     * Time based on foreground stats
     */
    public long wakeTime;
    
    /**
     * CPU time (user plus system).
     */
    public long activeTime;
}
