/*
 * Plain mutable settings holder whose fields start disabled, non-verbose and with zero retries,
 * taking interval, timeout and path defaults from CollectorPrefs constants.
 */
package com.lanretro.smrs.collector;

/**
 * Holder for collector configuration values.
 */
public final class Config {

    public boolean enabled  = false;
    public int     interval = CollectorPrefs.MINUTES_PER_HOUR;
    public int     timeout  = CollectorPrefs.MINUTES_PER_DAY;
    public String  path     = CollectorPrefs.DEFAULT_URL;
    public int     retries  = 0;
    public boolean verbose  = false;

    public Config() {}
}
