/*
 * Schedules, cancels and reacts to commands for the data collector. Two repeating wakeup alarms
 * send COLLECT_DATA and UPLOAD_DATA broadcasts to CollectorReceiver, with timing taken from the
 * collector debug config, and cancelAlarms rebuilds the same intents to stop them. handleAction
 * maps a short command code to collector setting changes, alarm scheduling, and starting or
 * stopping collection.
 */
package com.lanretro.enterprise.mobile.security.collector;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lanretro.smrs.collector.Config;
import com.lanretro.smrs.collector.SmrsCollector;

public final class CollectorAlarms {

	public static void scheduleAlarms(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Config config = SmrsCollector.getDebugConfig(context);
		
		Intent collectIntent = new Intent(context, CollectorReceiver.class);
		collectIntent.setAction("com.lanretro.smrs.collector.COLLECT_DATA");
		// Both alarms use request code 0 but differ in action, so they are separate
		// PendingIntents; with a config.interval of 30, the collect alarm repeats every 1800000
		// ms.
		PendingIntent collectSender = PendingIntent.getBroadcast(context, 0, collectIntent, 0);
		// The first collection is 10 minutes out (600000 ms). It then repeats every
		// config.interval minutes.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10 * 60 * 1000,
				config.interval * 60 * 1000L,	collectSender);

		Intent uploadIntent = new Intent(context, CollectorReceiver.class);
		uploadIntent.setAction("com.lanretro.smrs.collector.UPLOAD_DATA");
		// With a config.timeout of 60, the first upload is one hour out and then repeats every
		// 3600000 ms.
		PendingIntent uploadSender = PendingIntent.getBroadcast(context, 0, uploadIntent, 0);
	 	// The first upload comes after one timeout period and then repeats every config.timeout
	 	// minutes.
	 	alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + config.timeout * 60 * 1000L, 
	 			config.timeout * 60 * 1000L, uploadSender);
	}
	
	/**
	 * Codes other than the four constants match no case and do nothing.
	 */
	public static void handleAction(Context context, short action) {
		switch (action) {
			// DEBUG turns collection fully on: no auto shutdown, recovery after force stop,
			// settings applied, both alarms scheduled, then the service started.
			case COLLECTOR_ARG_DEBUG:
				SmrsCollector.setAutoShutdown(context, false);					
				
				// enable trace
				SmrsCollector.setRecoverFromForceStop(context, true);
				
				// apply settings
				SmrsCollector.applySettings(context, true);
				
				// schedule alarms
				CollectorAlarms.scheduleAlarms(context);
				
				// start service
				startCollectorService(context);
				break;
			// Unlike DEBUG, this neither applies settings nor schedules alarms; it only starts the
			// service.
			case COLLECTOR_ARG_COLLECT_AND_UPLOAD:
				SmrsCollector.setAutoShutdown(context, false);					
				
				// enable trace
				SmrsCollector.setRecoverFromForceStop(context, true);
				
				// don't schedule upload alarms
				
				// start service
				startCollectorService(context);
				break;
			// Stops collection without changing auto shutdown, while STOP sets auto shutdown
			// first.
			case COLLECTOR_ARG_ALARMS_NOT_WORKING:
				stopCollection(context);
				break;
			case COLLECTOR_ARG_STOP:
				SmrsCollector.setAutoShutdown(context, true);
				stopCollection(context);
				break;				
		}		
	}
	
	public static void cancelAlarms(Context context) {
		// cancel collection alarms
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancel matches by Intent equality, so the component and action must be the same as in
		// scheduleAlarms.
		Intent intent = new Intent(context, CollectorReceiver.class);
		intent.setAction("com.lanretro.smrs.collector.COLLECT_DATA");
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		alarmManager.cancel(sender);
		
		// cancel upload alarms
		intent = new Intent(context, CollectorReceiver.class);
		intent.setAction("com.lanretro.smrs.collector.UPLOAD_DATA");
		sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		alarmManager.cancel(sender);
	}
	
	/**
	 * Start collector service
	 */
	private static void startCollectorService(Context context) {
		Intent serviceIntent = new Intent(context, CollectorService.class);
		context.startService(serviceIntent);
	}

	/**
	 * Disable collection settings and cancel the collector alarms
	 */
	private static void stopCollection(Context context){
		SmrsCollector.applySettings(context, false);
		
		// stop Collector alarms
		cancelAlarms(context);
	}
	
	// constants
	
	public static final String ACTION_ALARM_NOT_WORKING = "com.lanretro.smrs.collector.intent.action.ALARM_NOT_WORKING";
	
	public static final String INTENT_ACTION_COLLECTOR = "com.lanretro.enterprise.mobile.security.collector";
	public static final String COLLECTOR_ARG_KEY = "args";
	/**
	 * Command codes passed under COLLECTOR_ARG_KEY and switched on by handleAction.
	 */
	public static final short COLLECTOR_ARG_DEBUG = 0x1;
	public static final short COLLECTOR_ARG_STOP = 0x4;
	public static final short COLLECTOR_ARG_COLLECT_AND_UPLOAD = 0x3;
	public static final short COLLECTOR_ARG_ALARMS_NOT_WORKING = 0x2;
	
}
