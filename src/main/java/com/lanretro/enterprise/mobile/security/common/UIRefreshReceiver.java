package com.lanretro.enterprise.mobile.security.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes a refresh broadcast to the listener. The getters read extras from the last intent
 * received.
 */
public class UIRefreshReceiver extends BroadcastReceiver {
	
	public static String getRefreshAction(Context appContext){
		return CommonUtils.getPackageKey(appContext, ".ui_refresh");
	}
	
	private Task listener;
	private Intent intent;
	
	public UIRefreshReceiver(Task listener){
		this.listener = listener;
	}
	
	public final int getIntExtra(String key){
		// Returns -100 when the key is absent. This only works after onReceive has stored an
		// intent.
		return intent.getIntExtra(key, -100);
	}

	public final String getStringExtra(String key){
		return intent.getStringExtra(key);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent is stored before execute(), so the listener can read its extras from within
		// execute().
		this.intent = intent;
		listener.execute();
	}
}
