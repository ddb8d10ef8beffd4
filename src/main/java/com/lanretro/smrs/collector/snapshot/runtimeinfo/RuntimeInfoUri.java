package com.lanretro.smrs.collector.snapshot.runtimeinfo;

import android.net.Uri;

public final class RuntimeInfoUri {
	/**
	 * Rows carry a time column; rows older than the boundary time are deleted after each collect.
	 */
	public static final Uri uri = Uri.parse("content://com.lanretro.smrs.collector/runtimeinfo");
}
