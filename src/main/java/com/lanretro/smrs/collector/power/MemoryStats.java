/*
 * Holds one process's memory figures, filled from statm by ProcFileReader.readMemoryStats.
 */
package com.lanretro.smrs.collector.power;

public final class MemoryStats {
    public String residentText;
    public int privateBytes;
    public int sharedBytes;
    public int residentBytes;
}
