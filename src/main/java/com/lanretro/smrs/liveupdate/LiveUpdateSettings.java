/*
 * Writes settings parsed from a live-update archive into collector preferences. For each known
 * key, loadSetting puts the trimmed and unquoted text into the shared value field, parseLongValue
 * converts it, and the result goes to the matching setter, so parseLongValue must run only right
 * after loadSetting returned true. Keys missing from the properties leave their preferences
 * untouched.
 */
package com.lanretro.smrs.liveupdate;

import android.content.Context;
import android.util.Log;

import com.lanretro.smrs.collector.CollectorPrefs;
import com.lanretro.smrs.collector.apps.CollectorUtil;

import java.util.Date;
import java.util.Properties;

public final class LiveUpdateSettings {
	private String value = null;	
	private Properties settings = null;

	/**
	 * Anything other than plain digits, including an empty or negative value, gives -1, and that
	 * -1 is still passed on to the setters; digits beyond the long range make parseLong throw
	 * NumberFormatException.
	 */
	private long parseLongValue() {
		if (!value.matches("\\d+"))
			return -1;
		return Long.parseLong(value);
	}

	private boolean loadSetting(String key) {
		value = null;
		boolean checked = false;
		if (settings.containsKey(key)) {
			value = settings.getProperty(key);
			value = value.trim();
			if (value.equals("\"\""))
				value = "";
			else if (value.startsWith("\"") && value.endsWith("\"")) {
				value = value.substring(1, value.length() - 1);
			}
			checked = true;
		}
		return checked;
	}

	public final boolean applySettings(final Context context,
			Properties settings) {
		this.settings = settings;
		if (loadSetting("MinimumVersion")) {
			long value = parseLongValue();
			CollectorPrefs.setMinVersion(context, value);
		}

		if (loadSetting("ThrottleStartRange")) {
			long value = parseLongValue();
			CollectorPrefs.setThrottleStart(context, value);
		}

		if (loadSetting("ThrottleEndRange")) {
			long value = parseLongValue();
			CollectorPrefs.setThrottleEnd(context, value);
		}

		if (loadSetting("StaticUploadInterval")) {
			long oldInterval = CollectorPrefs.getFullInventoryUploadInterval(context);
			long value = parseLongValue();
			if (value > 0) {
				CollectorPrefs.setFullInventoryUploadInterval(context,value);
				long lastUpload = CollectorUtil.getSettingLong(context,
						"full_inventory_saved_time", 0);
				// Example: an old interval of 7, a new one of 10 and a saved time T give T plus
				// three days, and a result already in the past is clamped to now. Nothing is
				// shifted while no time has been saved yet.
				if (lastUpload > 0) {
					// shift the next collection time by the interval change, given in days
					long nextCollectTime = lastUpload + (value - oldInterval) * 24 * 60 * 60 * 1000;
					if(nextCollectTime < System.currentTimeMillis())
						nextCollectTime = System.currentTimeMillis();
					CollectorUtil.setSettingLong(context,
							"full_inventory_saved_time", nextCollectTime);
					if (CollectorPrefs.isCollectorDebug(context))
						Log.d("Smrs","Full data generation interval set to:" + value + ", next generation time set to:" + new Date(nextCollectTime));
				}
			}
		}
		if (CollectorPrefs.isCollectorDebug(context) && CollectorPrefs.isThrottled(context))
			Log.d("Smrs", "Oops, this devcice has been throttled!");
		return true;
	}
}
