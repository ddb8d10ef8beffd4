package com.lanretro.smrs.collector.snapshot.packageinfo;

import android.net.Uri;

public final class PackageInfoUri {
	/**
	 * Rows here are counted and, past the size limit, wiped during database maintenance.
	 */
	public static final Uri uri = Uri.parse("content://com.lanretro.smrs.collector/packageinfo");
}
