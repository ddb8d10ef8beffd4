package com.lanretro.smrs.collector.snapshot;

import android.net.Uri;

public final class SettingsUri {
	/**
	 * Content URI for the settings table of the collector provider.
	 */
	public static final Uri uri = Uri.parse("content://com.lanretro.smrs.collector/settings");
}
