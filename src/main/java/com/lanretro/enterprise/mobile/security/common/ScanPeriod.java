/*
 * Converts between a schedule index and its length in seconds; indexToPeriod and periodToIndex are
 * inverses for the three known values.
 */
package com.lanretro.enterprise.mobile.security.common;

public final class ScanPeriod {

	public static String moduleName = "common";
	
	/**
	 * These match the indices used by indexToPeriod.
	 */
	public static int WEEKLY = 1,	MONTHLY = 2;

	// periods are in seconds: a day, a week and thirty days
	public static long indexToPeriod(int index) {
		// Any unknown index falls back to the weekly period.
		switch (index) {
		case 0:
			return 86400L;
		case 2:
			return 2592000L;
		case 1:
		default:
			return 604800L;
		}
	}

	public static int periodToIndex(int period, int defaultIndex) {
		// Unknown periods return defaultIndex.
		switch (period) {
		case 86400:
			return 0;
		case 604800:
			return 1;
		case 2592000:
			return 2;
		default:
			return defaultIndex;
		}
	}
	
}
