package com.lanretro.smrs.collector.snapshot;

import android.net.Uri;

public final class LoggedItemsUri {
	/**
	 * Content URI for the loggeditems table of the collector provider.
	 */
	public static final Uri uri = Uri.parse("content://com.lanretro.smrs.collector/loggeditems");
}
