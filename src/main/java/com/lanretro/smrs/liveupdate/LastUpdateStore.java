/*
 * Stores the current time as the last live-update run under luLastUpdate, which runIfDue reads to
 * decide when to run again.
 */
package com.lanretro.smrs.liveupdate;

import android.content.Context;

import com.lanretro.smrs.collector.CollectorPrefs;

public final class LastUpdateStore {
	static void saveLastUpdate(final Context context,final long time){
		CollectorPrefs.putSetting(context,"luLastUpdate",time);
	}	
}
