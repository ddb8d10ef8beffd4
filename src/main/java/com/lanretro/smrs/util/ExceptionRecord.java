package com.lanretro.smrs.util;

/**
 * Data structure used to record one exception.
 *
 */
public final class ExceptionRecord {
    /**
     * Type of exception record.
     */
    public int type;
    /**
     * Process ID for the targeted exception instance.
     */
    public long pid;
    /**
     * Exception receiving time.
     */
    public long timeMillis;

    /**
     * Null unless the line's UID mapped to exactly one package.
     */
    public String packageName;
}
