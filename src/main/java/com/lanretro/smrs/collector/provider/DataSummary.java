/*
 * Holds the row count and summed blob bytes returned by getDataSummary.
 */
package com.lanretro.smrs.collector.provider;

public final class DataSummary {
    public int totalSize = 0;
    public int count = 0;
}
