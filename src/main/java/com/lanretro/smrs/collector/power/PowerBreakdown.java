/*
 * Mutable holder with public fields, so the estimate writes the three parts straight in.
 */
package com.lanretro.smrs.collector.power;

/**
 * Power of the monitor package's own parts, filled by {@link PowerCalculator#estimate}: its
 * logcat and smrsd processes and its partial wake locks.
 */
public final class PowerBreakdown {
    public double logcatPower;
    public double daemonPower;
    public double wakeLockPower;
}
