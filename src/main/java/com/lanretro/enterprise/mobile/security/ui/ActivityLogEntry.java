/*
 * Builds one display row from the cursor's current row, reading columns by name and mapping the
 * numeric type to an icon resource.
 */
package com.lanretro.enterprise.mobile.security.ui;

import android.database.Cursor;

import com.lanretro.enterprise.mobile.security.R;

public final class ActivityLogEntry {

	public int iconResId;
	public long time;
	public int module;
	public String description;

	public ActivityLogEntry(Cursor cursor) {

		// getColumnIndexOrThrow throws IllegalArgumentException if a column is absent, so the
		// query must select time, type, module and description.
		int timeColumn = cursor.getColumnIndexOrThrow("time");
		int typeColumn = cursor.getColumnIndexOrThrow("type");
		int moduleColumn = cursor.getColumnIndexOrThrow("module");
		int descColumn = cursor.getColumnIndexOrThrow("description");
		
		int type = cursor.getInt(typeColumn);
		// Types 1 and 4 share the info icon and 2 gets the warning icon; any other value, for
		// example 3 or 0, falls to the error icon.
		if (type == 1) {
			iconResId = R.drawable.info_icon;
		} else if (type == 2) {
			iconResId = R.drawable.warning_icon;
		} else if (type == 4) {
			iconResId = R.drawable.info_icon;
		} else {
			iconResId = R.drawable.error_icon;
		}

		time = cursor.getLong(timeColumn);
		module = cursor.getInt(moduleColumn);
		// A null description becomes the empty string.
		description = cursor.getString(descColumn)==null?"":cursor.getString(descColumn);
	}
}
