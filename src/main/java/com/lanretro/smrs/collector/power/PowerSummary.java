package com.lanretro.smrs.collector.power;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains consolidated results of power estimation.
 */
public final class PowerSummary {
    
    /**
     * Total power consumed for this collection.
     */
    public double totalPower = 0;
    
    /**
     * Maximum power consumption by a single entry.
     */
    public double maxPower = 0;

    /**
     * Power entries per UID and per device component.
     */
    public List usages = new ArrayList();

}
